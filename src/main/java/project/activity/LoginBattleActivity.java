package project.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.netease.mobidroid.DATracker;

import app.ui.base.BaseWebActivity;
import app.core.common.ui.util.StringUtils;
import app.core.common.ui.util.ToastUtils;
import app.ui.progress.ProgressBarAnimator;

import java.util.HashMap;

import org.json.JSONObject;

import project.bean.LoginInfo;
import project.util.AccountApi;
import project.util.CommonParams;
import project.util.DeviceInfo;
import project.util.LoginProvider;
import app.common.AppHelper;
import com.wisdom.dzapp.R;

/**
 * Web login page shown in a WebView. It records cookie state at each authorization redirect. When
 * a page under loginUrl finishes, it reads the page body through the JS bridge and either logs in
 * or returns a token, depending on action.
 */
public class LoginBattleActivity extends BaseWebActivity {
    private WebView webView;
    private String action;
    private String loginUrl;
    public String accountName = "";
    private LoginBattleCloseReceiver closeReceiver;
    protected ProgressBarAnimator progressAnimator;
    protected ProgressBar progressBar;
    private boolean oauth1Failed;
    private boolean oauth2Failed;
    private boolean callbackFailed;
    private String oauthCookie1;
    private String oauthCookie2;
    private String callbackCookie;
    private String result;
    private StringBuffer errorLog;
    private HashMap<String, String> trackParams = new HashMap<>();

    /**
     * Counts authorize redirects seen so far. Step 0 and step 1 get separate cookie checks, and
     * any later redirect only increments it.
     */
    private int authorizeStep = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_battle);
        loginUrl = "https://profile-api.example/oauth/login/v2";
        action = getIntent().getStringExtra("action");
        Log.v("dbj", "action=" + action);
        errorLog = new StringBuffer();
        initViews();
        registerCloseReceiver();
        // Gson returns null for null or empty JSON, so playerId is only tracked when stored login
        // info exists.
        LoginInfo loginInfo = new Gson().fromJson(AppHelper.getLoginInfo(), LoginInfo.class);
        if (loginInfo != null) {
            trackParams.put("playerId", String.valueOf(loginInfo.getPlayerId()));
        }
        trackParams.put("pb", Build.BRAND);
        trackParams.put("pm", Build.MODEL);
        trackParams.put("psv", Build.VERSION.RELEASE);
        trackParams.put("versionName", "1.2.50");
        trackParams.put("deviceId", DeviceInfo.getDeviceId(getActivity()));
    }

    @Override
    public void onDestroy() {
        // The diagnostic event is sent only when a cookie check failed, so a clean run reports
        // nothing here. Cookie fields stay null for any step that never ran or had no cookies.
        if (oauth1Failed || oauth2Failed || callbackFailed) {
            if (null != webView) {
                trackParams.put("userAgent", webView.getSettings().getUserAgentString());
            }
            trackParams.put("oauthBattleNet_1", oauthCookie1);
            trackParams.put("oauthBattleNet_2", oauthCookie2);
            trackParams.put("callBack", callbackCookie);
            trackParams.put("errors", errorLog.toString());
            trackParams.put("result", result);
            DATracker.getInstance().trackEvent("LoginBattle_V2", trackParams);
        }
        if (null != closeReceiver) {
            unregisterReceiver(closeReceiver);
        }
        // Shared params are cleared on every close, as both start methods also do before
        // launching.
        AppHelper.clearCookies();
        super.onDestroy();
    }

    private void registerCloseReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CLOSE_ACTIVITY");
        closeReceiver = new LoginBattleCloseReceiver();
        registerReceiver(closeReceiver, filter);
    }

    private class LoginBattleCloseReceiver extends BroadcastReceiver {
        public LoginBattleCloseReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_CLOSE_ACTIVITY")) {
                if (getActivity() != null) {
                    finish();
                }
            }
        }
    }

    /**
     * Settings, clients and the bridge are all set before the loadUrl at the end, so the first
     * page already runs with them.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.tv_title_bar)).setText("战网通行证");
        ((TextView)findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = findViewById(R.id.wv_webview);
        progressBar=findViewById(R.id.pb_progress);
        progressAnimator=new ProgressBarAnimator();
        final ProgressBar pb=findViewById(R.id.pb_loading);
        //开启Js支持
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposed to the page as window.android, and the script injected in onPageFinished calls
        // show() by that name. Renaming one side breaks the result hand-off.
        webView.addJavascriptInterface(new LoginBattleJsBridge(), "android");
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setUseWideViewPort(true);//调整到适合WebView的大小
        webView.getSettings().setLoadWithOverviewMode(true);//设置为使用webview推荐的窗口
        webView.getSettings().setDomStorageEnabled(true);//启用本地存储
        webView.getSettings().setAllowFileAccess(false); //设置不可访问文件
        webView.getSettings().setAllowFileAccessFromFileURLs(false); //设置不允许js访问文件URL
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        CookieManager.getInstance().setAcceptCookie(true);// 允许webview接受cookie
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);// 允许webview保存第三方cookie
        webView.setWebViewClient(new WebViewClient(){
           public void onPageFinished(WebView view, String url) {
                // indexOf == 0 is a prefix test, so loginUrl followed by any query matches. The
                // view is hidden so the raw response text is not shown while it is parsed.
                if (url.indexOf(loginUrl) == 0) {
                    view.setVisibility(View.INVISIBLE);//设置为不可见
                    view.loadUrl("javascript:window.android.show(document.body.innerText);");
                    Log.v("dbj", "战网登录成功");
                }
                super.onPageFinished(view, url);
            }

            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                progressAnimator.reset(progressBar);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String errorMsg = error.getDescription().toString();
                errorLog.append(errorMsg + "|");
                super.onReceivedError(view, request, error);
            }

            public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String s, String s1) {
                super.onReceivedHttpAuthRequest(webView, httpAuthHandler, s, s1);
            }

            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Cancelling makes a page with a certificate error stop loading instead of
                // proceeding.
                sslErrorHandler.cancel();
            }

            // 检查授权跳转时的cookie是否完整，不完整时记录下来以便上报
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                String cookieStr = CookieManager.getInstance().getCookie(url);
                if (url.startsWith("https://oauth.battlenet.com.cn/oauth/authorize?")
                        || url.startsWith("https://profile-api.example/callback?")) {
                    if (url.startsWith("https://oauth.battlenet.com.cn/oauth/authorize?")) {
                        if (authorizeStep == 0) {
                            if (!StringUtils.isEmpty(cookieStr)) {
                                String[] cookies = cookieStr.split(";");
                                int count = 0;
                                oauthCookie1 = cookieStr;
                                for (String c : cookies) {
                                    // Counts trimmed entries starting with any of five names, and
                                    // a repeated name counts again. Exactly 5 hits passes. For
                                    // example, "a=1; web.id=2" gives 1 hit and sets oauth1Failed.
                                    if (c.trim().startsWith("login.cookies=") || c.trim().startsWith("web.id=") ||
                                            c.trim().startsWith("BA-tassadar-login.key=") || c.trim().startsWith("login.key=") ||
                                            c.trim().startsWith("opt=1")) {
                                        ++count;
                                    }
                                }
                                boolean britness = (count == 5);
                                if (!britness) {
                                    oauth1Failed = true;
                                }
                            }
                        } else if (authorizeStep == 1) {
                            if (!StringUtils.isEmpty(cookieStr)) {
                                String[] cookies = cookieStr.split(";");
                                int count = 0;
                                oauthCookie2 = cookieStr;
                                for (String c : cookies) {
                                    // Same names as the first redirect plus SESSIONID, so exactly
                                    // 6 hits are required.
                                    if (c.trim().startsWith("login.cookies=") || c.trim().startsWith("web.id=") ||
                                            c.trim().startsWith("BA-tassadar-login.key=") || c.trim().startsWith("login.key=") ||
                                            c.trim().startsWith("opt=1") || c.trim().startsWith("SESSIONID=")) {
                                        ++count;
                                    }
                                }
                                boolean britness = (count == 6);
                                if (!britness) {
                                    oauth2Failed = true;
                                }
                            }
                        }
                        // Incremented for every authorize redirect, even one without cookies, so
                        // the step follows redirect order rather than passed checks.
                        ++authorizeStep;
                    } else if (url.startsWith("https://profile-api.example/callback?")) {
                        if (!StringUtils.isEmpty(cookieStr)) {
                            String[] cookies = cookieStr.split(";");
                            int count = 0;
                            callbackCookie = cookieStr;
                            for (String c : cookies) {
                                // The callback must carry both pac4jCsrfToken and SESSION, giving
                                // exactly 2 hits.
                                if (c.trim().startsWith("pac4jCsrfToken=") || c.trim().startsWith("SESSION=")) {
                                    ++count;
                                }
                            }
                            boolean britness = (count == 2);
                            if (!britness) {
                                callbackFailed = true;
                            }
                        }
                    }
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                //隐藏指定元素
                LoginBattleActivity.this.webView.loadUrl("javascript:"
                        + "function hide() { "
                        + "document.getElementById('help-links').style.display='none';"
                        + "document.getElementsByClassName('thirdparty-line')[0].style.display='none';"
                        + "document.getElementsByClassName('social-login')[0].style.display='none'; "
                        + "} "
                        + "hide(); "
                );
                // onProgressChanged fires many times per load, so the hiding script is re-injected
                // at each step. If an element is missing, the statements after it do not run.
                progressAnimator.setProgress(progressBar,newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.loadUrl(loginUrl+CommonParams.buildQuery(true));
    }

    /**
     * Request code 1. With action "action_bind" the result holds blizzardAccessToken. A null
     * activity starts nothing.
     */
    public static void startForResult(Activity activity, String action) {
        if (null != activity) {
            AppHelper.clearCookies();
            Intent intent = new Intent(activity, LoginBattleActivity.class);
            intent.putExtra("action", action);
            activity.startActivityForResult(intent, 1);
        }
    }

    /**
     * NEW_TASK allows starting from a non-Activity context. No action extra is set, so a success
     * calls AccountApi.login.
     */
    public static void startNewTask(Context context) {
        if (null != context) {
            AppHelper.clearCookies();
            Intent intent = new Intent(context, LoginBattleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Bridge methods are called on a WebView background thread, not the main thread, so show()
     * posts its UI work to the UI thread.
     */
    private class LoginBattleJsBridge {
        @JavascriptInterface
        public void show(final String result) {
            // Stored before the destroyed check so the report in onDestroy includes the raw body
            // even when no UI work follows.
            LoginBattleActivity.this.result = result;
            if (getActivity() != null && !isDestroyed()) {
                getActivity().runOnUiThread(() -> {
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        int status = resultObject.optInt("status");
                        String message = resultObject.optString("message");
                        // optInt gives 0 when status is missing, so only an explicit 200 with
                        // non-empty data other than "{}" counts as success.
                        if (status == 200) {
                            String bizData = resultObject.optString("data");
                            if (StringUtils.isEmpty(bizData) || bizData.equals("{}")) {
                                HashMap<String, String> trackParams = new HashMap<>();
                                trackParams.put("type", "blizzard_web");
                                trackParams.put("reason", getString(R.string.login_server_return_error) + " " + message);
                                trackParams.put("result", result);
                                DATracker.getInstance().trackEvent("login_fail", trackParams);
                                ToastUtils.show(getActivity(), getResources().getString(R.string.login_server_return_error) + " " + message);
                                finish();
                            } else {
                                JSONObject dataObject = new JSONObject(bizData);
                                String accessToken = dataObject.optString("accessToken");
                                // A null action logs in; "action_bind" returns the token to the
                                // caller. Any other action value does nothing, and the page stays
                                // invisible.
                                if (action == null) {
                                    AccountApi.login(getActivity(), accountName, LoginProvider.blizzard, null,accessToken,null,null,null,null,null,null);
                                } else if (action.equals("action_bind")) {
                                    Intent intent = new Intent();
                                    intent.putExtra("blizzardAccessToken", accessToken);
                                    LoginBattleActivity.this.setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }
                        } else {
                            HashMap<String, String> trackParams = new HashMap<>();
                            trackParams.put("type", "blizzard_web");
                            trackParams.put("reason", getString(R.string.login_server_return_error) + " " + message);
                            trackParams.put("result", result);
                            DATracker.getInstance().trackEvent("login_fail", trackParams);
                            ToastUtils.show(getActivity(), getResources().getString(R.string.login_server_return_error) + " " + message);
                            finish();
                        }
                    } catch (Exception e) {
                        HashMap<String, String> trackParams = new HashMap<>();
                        trackParams.put("type", "blizzard_web");
                        trackParams.put("reason", getString(R.string.login_server_return_error) + " " + e.getMessage());
                        trackParams.put("result", result);
                        DATracker.getInstance().trackEvent("login_fail", trackParams);
                        e.printStackTrace();
                        ToastUtils.show(getActivity(), R.string.login_server_return_error);
                        finish();
                    }
                });
            }
        }

        @JavascriptInterface
        public void getAccountName(final String accountName) {
            // Null or empty names are ignored, so an earlier name is kept.
            if (!StringUtils.isEmpty(accountName)) {
                LoginBattleActivity.this.accountName = accountName;
            }
        }
    }
}
