/*
 * Hosts a bottom tab bar and swaps three fragments into one content frame: discover, ranking and
 * mine. When no login info is stored, the mine tab opens the login screen instead. onCreate wires
 * the tab views and fragments, starts push setup, checks the agreement version, shows discover and
 * registers a broadcast receiver that lets other code switch tabs by simulating a tap. Each
 * onResume asks a remote endpoint about the service region, and status 40001 brings up a blocking
 * dialog that closes the screen. OkHttp replies arrive off the main thread, so any UI work is
 * posted back with runOnUiThread.
 */
package project.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.common.AppHelper;
import project.util.CommonParams;
import app.selrorex.AppModuleFragment;
import app.selrorex.MyFragment;
import app.selrorex.RankingFragment;

import com.netease.loginapi.NELoginAPIFactory;
import com.netease.mobidroid.DATracker;
import com.netease.pushclient.PushManager;
import com.wisdom.dzapp.R;

import app.ui.base.BaseActivity;
import app.core.common.ui.util.EventReporter;
import lib.base.core.support.util.Prefs;
import app.core.common.ui.util.StringUtils;

import project.push.PushRegistrationHolder;
import project.view.LottieTabView;

import java.io.IOException;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen with the discover, ranking and mine tabs.
 */
public class AppMainActivity extends BaseActivity implements View.OnClickListener {

    private long lastClickTime;

    /** The permissions the identity check needs before it starts. */
    public static final String[] requiredPermissions = {android.Manifest.permission.CAMERA};

    /**
     * Returns true when called again within one second of the previous call, to ignore repeated taps.
     */
    public boolean isRepeatedClick() {
        long current = System.currentTimeMillis();
        // lastClickTime is updated even when a call is ignored. With calls at 0, 800 and 1600 ms,
        // the second and third both return true, because each one is under 1000 ms after the one
        // before it.
        boolean ignore = (current - lastClickTime < 1000);
        lastClickTime = current;
        return ignore;
    }

    /**
     * This is the container view id that every tab fragment is shown in.
     */
    private int contentFrameId = R.id.content_frame;
    // last time back key was pressed, for back press logic for exit app.
    private long lastBackPressTime = 0;

    public static void start(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, AppMainActivity.class);
            // CLEAR_TOP removes any activities above an existing instance of this screen. NEW_TASK
            // allows the call from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }


    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so that later getIntent calls return the newest intent
        // delivered to this reused instance.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * the tabs
     */
    private LottieTabView discoverTab;
    private LottieTabView rankingTab;
    private LottieTabView mineTab;
    /**
     * tab fragment list
     */
    private AppModuleFragment discoverFragment;
    private RankingFragment rankingFragment;
    private MyFragment mineFragment;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        NELoginAPIFactory.quit();
        // The receiver is null if onCreate never reached registration, so unregister only when it
        // is set.
        if (tabSwitchReceiver != null) {
            unregisterReceiver(tabSwitchReceiver);
        }
        super.onDestroy();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // This runs on every resume, so the region is checked again each time the screen returns
        // to the foreground.
        checkServiceRegion();
        super.onResume();
    }

    /**
     * 用来检测是否是允许的区域
     */
    private void checkServiceRegion() {
        String cehckIpApi = "https://profile-api.example/checkIp";
        String url = cehckIpApi + CommonParams.buildQuery(true);
        Request request = new Request.Builder().url(url).build();
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String content = response.body().string();
                // OkHttp calls this on a background thread, and the activity may already be
                // finished by then. The check stops the callback before it touches the activity.
                if (getActivity() == null || isDestroyed()) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    int status = jsonObject.optInt("status");
                    // Only status 40001 reacts. Any other value, or a missing field (optInt then
                    // gives 0), leaves the screen open.
                    if (status == 40001) {
                        // The dialog must be built and shown on the main thread.
                        getActivity().runOnUiThread(() -> {
                            Timer timer = new Timer();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("服务限制");
                            builder.setMessage("非常抱歉，您当前所处的区域不在小魔盒app的服务区内，app将自动关闭，给您带来的不便，敬请谅解。\n如有疑问，请访问魔兽争霸官方对战平台官网论坛客户服务区提交。");
                            // Confirming cancels the pending timer before finishing, so the
                            // scheduled task no longer runs.
                            builder.setPositiveButton("确认", (dialog, which) -> {
                                if (timer != null) {
                                    timer.cancel();
                                }
                                finish();
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.setCanceledOnTouchOutside(false);
                            // Neither the back key nor a tap outside dismisses the dialog. It ends
                            // only through the button or the scheduled task.
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                            // Schedules FinishActivityTask 6 × 1000 = 6000 ms after the dialog
                            // appears. It receives this activity and the timer.
                            timer.schedule(new FinishActivityTask(AppMainActivity.this, timer), 6 * 1000);
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_main_activity);

        // tab初始化
        initTabs();
        initPush();
        checkEula();
        // The fragments and tab views used here and by the receiver are created in initTabs, so
        // initTabs must run first.
        showDiscoverTab();
        registerTabSwitchReceiver();
        AppHelper.checkVersion(getActivity(), "home");
    }

    private void checkEula() {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url("https://cdn.example/4/app/eula.json").build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The activity check comes before the body is read, so a finished screen skips all
                // parsing.
                if (getActivity() == null || isDestroyed()) {
                    return;
                }

                String content = response.body().string();
                getActivity().runOnUiThread(() -> {
                    if (content != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            String latestEula = jsonObject.getString("eula");
                            String savedEula = Prefs.get("EULA_VERSION");
                            // On first run no version is stored. The latest one is saved and
                            // nothing is shown, so only a later increase opens the contract
                            // screen.
                            if (savedEula == null) {
                                Prefs.put("EULA_VERSION", String.valueOf(latestEula));
                            } else {
                                // Both values are compared as integers. For example, saved "3" and
                                // latest "4" give 4 > 3, so the contract screen opens with "4". A
                                // non-numeric value throws NumberFormatException, which the catch
                                // below prints, and nothing opens.
                                int newEulaVersion = Integer.valueOf(latestEula);
                                int eulaVersion = Integer.valueOf(savedEula);
                                if (newEulaVersion > eulaVersion) {
                                    ServiceContractActivity.startWithEulaVersion(getActivity(), latestEula);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Registers the receiver that switches the tab bar on broadcast; it is unregistered in onDestroy.
     */
    private void registerTabSwitchReceiver() {
        // tab 页的广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SWITCH_APP_TABBAR");
        tabSwitchReceiver = new TabSwitchReceiver();
        registerReceiver(tabSwitchReceiver, intentFilter);
    }

    private void initPush() {
        // On success, starts the push service, enables sound and vibration, and reads the device
        // id. The holder is updated only when the id is non-empty, so an empty id never replaces
        // an earlier value.
        PushManager.init(this, new PushManager.PushManagerCallback() {
            @Override
            public void onInitFailed(String error) {
                Log.e("NGPush_", "onInitFailed:" + error);
            }

            @Override
            public void onInitSuccess() {
                Log.i("NGPush_", "onInitSuccess");
                // 推送初始化成功，可以拿到devid
                PushManager.startService();
                PushManager.enableSound(true);
                PushManager.enableVibrate(true);
                String devId = PushManager.getDevId();
                Log.d("NGPush_", "devId=" + devId);
                if (!StringUtils.isEmpty(devId)) {
                    PushRegistrationHolder.registrationId = devId;
                }
            }
        });
    }

    /**
     * The three views must exist in the app_main_activity layout. The fragments are created once
     * here and reused on every tab switch.
     */
    private void initTabs() {
        discoverTab = findViewById(R.id.tab_view_discover);
        discoverTab.setOnClickListener(this);
        rankingTab = findViewById(R.id.tab_view_ranking);
        rankingTab.setOnClickListener(this);
        mineTab = findViewById(R.id.tab_view_mine);
        mineTab.setOnClickListener(this);
        discoverFragment = new AppModuleFragment();
        rankingFragment = new RankingFragment();
        mineFragment = new MyFragment();
    }

    /**
     * 显示我的
     */
    private void showMineTab() {
        showFragment(contentFrameId, mineFragment);
    }

    private void showRankingTab() {
        showFragment(contentFrameId, rankingFragment);
    }

    public void showDiscoverTab() {
        showFragment(contentFrameId, discoverFragment);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_view_discover:
                // currentFragment comes from the base class. Highlights change only when another
                // fragment is showing, but showDiscoverTab and the event report still run on a
                // re-tap.
                if (currentFragment != discoverFragment) {
                    discoverTab.setSelectedState();
                    rankingTab.setUnselectedState();
                    mineTab.setUnselectedState();
                }
                showDiscoverTab();
                EventReporter.report("click_tabbar_discover");
                break;
            case R.id.tab_view_ranking:
                if (currentFragment != rankingFragment) {
                    discoverTab.setUnselectedState();
                    rankingTab.setSelectedState();
                    mineTab.setUnselectedState();
                }
                showRankingTab();
                EventReporter.report("click_tabbar_ranking");
                break;
            case R.id.tab_view_mine:
                // With no stored login info, the login screen opens instead, and isRepeatedClick
                // drops taps within one second of the last one. The click event is reported in
                // both branches.
                if (StringUtils.isEmpty(AppHelper.getLoginInfo())) {
                    if (!isRepeatedClick()) {
                        LoginActivity.launch(getActivity(),"main");
                    }
                } else {
                    if (currentFragment != mineFragment) {
                        discoverTab.setUnselectedState();
                        rankingTab.setUnselectedState();
                        mineTab.setSelectedState();
                    }
                    showMineTab();
                }
                EventReporter.report("click_tabbar_mine");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // The starting lastBackPressTime of 0 means the first press always shows the hint. For a
        // hint at time t, another press at t+1500 ms exits through super, while one at t+2500 ms
        // shows the hint again and uploads the tracked events.
        if (currentTime - lastBackPressTime > 2 * 1000) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
            DATracker.getInstance().upload();
        } else {
            super.onBackPressed();
            System.gc();
        }
    }

    /**
     * This is an inner class, so it can reach this activity's tab views.
     */
    public class TabSwitchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // "finder" maps to discover, "rank" to ranking and "my" to mine. performClick routes
            // through onClick, so the same highlighting, login check and event reporting apply.
            // Missing or unknown ids are ignored.
            if (intent.getAction().equals("ACTION_SWITCH_APP_TABBAR")) {
                String tabId = intent.getStringExtra("tabId");
                if (tabId == null) {
                    return;
                }
                if (tabId.equals("finder")) {
                    discoverTab.performClick();
                } else if (tabId.equals("rank")) {
                    rankingTab.performClick();
                } else if (tabId.equals("my")) {
                    mineTab.performClick();
                }
            }
        }
    }

    /**
     * Set in registerTabSwitchReceiver and released in onDestroy.
     */
    private TabSwitchReceiver tabSwitchReceiver;
}
