/*
 * Runs a web login inside a WebView and turns the JSON text the result page shows into an app
 * login. onActivityCreated wires the WebView: a JsBridge exposed to scripts as "android", a
 * WebViewClient that hides the view and sends the body text to JsBridge.show once a page under
 * loginUrl finishes, and a WebChromeClient that runs a hide script and drives the progress bar.
 * show parses that JSON on the UI thread; a positive playerId stores the login and finishes
 * LoginActivity, otherwise a dialog offers three choices through the click listeners.
 * bindBlizzardToken serves the direct-login choice, sending the token in a GET request and
 * handling the reply much like show. Views are bound in onCreateView, so they exist before
 * onActivityCreated sets up the clients.
 */
package app.selrorex;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import com.netease.mobidroid.DATracker;
import com.wisdom.dzapp.R;

import app.common.AppHelper;
import project.util.CommonParams;
import app.ui.base.BaseFragment;
import app.ui.progress.ProgressBarAnimator;
import app.core.common.ui.util.EventReporter;
import app.core.common.ui.util.StringUtils;
import app.core.common.ui.util.ToastUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import project.activity.LoginActivity;
import project.push.PushRegistrationHolder;

public class SelroRexFragment extends BaseFragment {

    /**
     * Created in bindViews and destroyed in onDestroy; the bridge reads its URL on the UI thread
     * to confirm the page is still the login result.
     */
    private WebView webView ;
    protected ProgressBar progressBar;
    /**
     * Made in bindViews; onPageStarted calls reset and onProgressChanged calls setProgress, both
     * on progressBar.
     */
    protected ProgressBarAnimator progressAnimator;
    /**
     * Set in onActivityCreated and used as a URL prefix: a page counts as the login result only
     * when its URL starts with this string, checked both in onPageFinished and again in show.
     */
    private String loginUrl;
    /**
     * Filled by page script through JsBridge.getAccountName when a navigation is intercepted; it
     * stays empty until then and is passed to DATracker setAccount on success.
     */
    public String accountName = "";
    /**
     * Shown as soon as bindBlizzardToken starts its request and hidden again when the failure or
     * reply is handled on the UI thread.
     */
    private ProgressBar ursProgressBar;
    /**
     * The host activity, cast in onActivityCreated; the listeners read its fromSource and each
     * login outcome finishes it. Hosting this fragment in any other activity makes the cast throw
     * ClassCastException.
     */
    LoginActivity loginActivity ;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold the WebView and both progress bars that bindViews looks up.
        View rootView = inflater.inflate(R.layout.login_battle_fragment, container, false);
        // Binding here, before onActivityCreated runs, means webView and progressAnimator exist
        // when the clients below are installed.
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loginActivity = (LoginActivity)getActivity();
        loginUrl = "https://account-gateway.example/battlenet/login";
        // Every javascript: URL loaded below, both the bridge calls and the hide script, needs
        // JavaScript enabled to run.
        webView.getSettings().setJavaScriptEnabled(true);
        JsBridge jsBridge = new JsBridge();
        // The name "android" is what the injected scripts call, as window.android.show and
        // android.getAccountName.
        webView.addJavascriptInterface(jsBridge, "android");
        // Compatibility mode lets an HTTPS page load some insecure subresources instead of
        // blocking all of them.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Prefix test: for example loginUrl + "?a=1" gives indexOf 0 and matches, while a
                // URL that merely contains loginUrl further along gives a positive index and is
                // skipped.
                if (url.indexOf(loginUrl) == 0) {
                    //登录完成后通过js接口读取页面返回的json
                    view.setVisibility(View.INVISIBLE);
                    // The page's whole visible text goes as one string to JsBridge.show, which
                    // parses it as the JSON reply; the view is made invisible first so that raw
                    // text is not left showing.
                    view.loadUrl("javascript:window.android.show(document.body.innerText);");
                    Log.v("tags", "战网登录成功");
                }
                super.onPageFinished(view,url);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view,url,favicon);
                // progressAnimator is created in bindViews, so views must be bound before any
                // load starts.
                progressAnimator.reset(progressBar);

            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);

            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels that load; no path here calls proceed.
                handler.cancel();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // On each navigation the value of the page element with id accountName goes to
                // getAccountName; if that element is missing the script throws and accountName
                // keeps its previous value. Returning false lets the WebView load the URL itself.
                webView.loadUrl("javascript:android.getAccountName(document.getElementById(\"accountName\").value)");
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            // The hide script runs on every progress step, so it takes effect once the elements
            // exist; while getElementById('help-links') is still null the first statement throws
            // and the other two hides are skipped in that run.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                //隐藏页面中的帮助链接和第三方登录入口
                webView.loadUrl("javascript:function hide() { document.getElementById('help-links').style.display='none';" +
                                "document.getElementsByClassName('thirdparty-line')[0].style.display='none';" +
                                "document.getElementsByClassName('social-login')[0].style.display='none'; } hide(); "
                );
                // newProgress is the 0 to 100 value WebChromeClient reports.
                progressAnimator.setProgress(progressBar, newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
        // The query from buildQuery(true) is appended straight onto loginUrl, whereas
        // bindBlizzardToken appends buildQuery(false) after its own parameters.
        webView.loadUrl(loginUrl + CommonParams.buildQuery(true));
    }
    @Override
    public void onDestroy() {
        // webView stays null if onCreateView never bound the views, hence the check.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
    /**
     * Looks up the three views and creates the animator; a missing id would leave a field null and
     * surface later as a NullPointerException in the callbacks.
     */
    private void bindViews(View rootView) {
        webView = rootView.findViewById(R.id.login_battle_fragment_webView);
        progressBar = rootView.findViewById(R.id.myProgressBar);
        progressAnimator = new ProgressBarAnimator();
        ursProgressBar = rootView.findViewById(R.id.urs_progressBar);
    }
    class JsBridge {
        /**
         * Only the enclosing fragment can construct it, as onActivityCreated does.
         */
        private JsBridge() {}

        @JavascriptInterface
        public void show(final String json) {
            // Runs on the bridge thread: with no activity or when isDestroyed() reports true, the
            // reply is dropped.
            if (getActivity() == null || isDestroyed()) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                // The URL is checked again on the UI thread, so a page that moved away from
                // loginUrl since the script ran is ignored, as is a view with no URL.
                String currentUrl = webView != null ? webView.getUrl() : null;
                if (loginUrl == null || currentUrl == null || currentUrl.indexOf(loginUrl) != 0) {
                    return;
                }
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(json);
                    // optInt gives 0 when status is missing or not a number, so such a reply takes
                    // the failure branch, and optString gives "" for a missing message.
                    int status = jsonObject.optInt("status");
                    String message = jsonObject.optString("message");
                    if (status == 200) {
                        // data holds a nested JSON object as text; a missing field gives "" from
                        // optString, and the literal "{}" counts as no data.
                        String data = jsonObject.optString("data");
                        if (!StringUtils.isEmpty(data) && !data.equals("{}")) {
                            JSONObject jsonData = new JSONObject(data);
                            // playerId defaults to 0 when absent, which leads to the dialog:
                            // {"playerId":0,"accessToken":"t"} shows it with token "t", while
                            // {"playerId":42,...} logs in.
                            int playerId = jsonData.optInt("playerId");
                            String blizzardToken = jsonData.optString("accessToken");
                            if (playerId > 0) {
                                ToastUtils.show(getContext(), R.string.tip_login_success);
                                // The raw data text is stored as the login record and the login
                                // type set to "battlenet" before the activity is notified.
                                AppHelper.setLoginInfo(data);
                                AppHelper.setLoginType("battlenet");
                                loginActivity.notifyLoggedIn();
                                // The switch to the "my" tab is broadcast only when the activity
                                // was launched with a fromSource.
                                if (loginActivity.fromSource != null){
                                    AppHelper.sendTabSwitchBroadcast(getActivity(), "my");
                                }
                                // finish() does not end the activity at once, so the analytics and
                                // push calls below still run with the fragment attached.
                                loginActivity.finish();
                                // accountName is whatever getAccountName last captured, possibly
                                // still the empty initial value.
                                DATracker.getInstance().getPeople().setAccount(accountName);
                                DATracker.getInstance().getPeople().set("channel", "battlenet");
                                DATracker.getInstance().getPeople().set("playerId", String.valueOf(playerId));
                                EventReporter.report("login_success");
                                AppHelper.subscribePush(getContext(), PushRegistrationHolder.registrationId, null, null);
                            } else {
                                //没有对应的玩家，弹窗让用户选择前往绑定、直接登录或重新登录
                                AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                // Back presses and outside taps cannot dismiss the dialog, so the
                                // user has to pick one of the three buttons.
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                // The custom layout is set after show() because showing the
                                // AlertDialog installs its own content; setting the layout
                                // afterwards replaces it, and the buttons are looked up in it.
                                dialog.show();
                                Window window = dialog.getWindow();
                                window.setContentView(R.layout.bind_alert_dialog);
                                window.setBackgroundDrawableResource(R.color.transparent);
                                TextView title = window.findViewById(R.id.bind_alert_dialog_title);
                                title.setText("绑定提醒");
                                TextView messageView = window.findViewById(R.id.bind_alert_dialog_message);
                                messageView.setText("您是否为魔兽争霸官方对战平台用户？该账号可绑定平台网易通行证账号，实时同步平台数据。");
                                TextView bindLogin = window.findViewById(R.id.bind_alert_dialog_btn1);
                                bindLogin.setText("前往绑定");
                                // Bind and direct login both receive the accessToken; relogin
                                // needs only the fragment.
                                bindLogin.setOnClickListener(new BindPopupClickListener(SelroRexFragment.this,blizzardToken));
                                TextView onlyLogin = window.findViewById(R.id.bind_alert_dialog_btn2);
                                onlyLogin.setText("直接登录并创建角色");
                                onlyLogin.setOnClickListener(new LoginPopupClickListener(SelroRexFragment.this,blizzardToken));
                                TextView backToLogin = window.findViewById(R.id.bind_alert_dialog_btn3);
                                backToLogin.setText("重新登陆");
                                backToLogin.setOnClickListener(new ReloginClickListener(SelroRexFragment.this));
                            }
                        } else {
                            // Status 200 without usable data: the failure toast carries the server
                            // message, and the activity finishes as in the other failure paths.
                            ToastUtils.show(getContext(),getResources().getString(R.string.tip_login_fail) + " " + message);
                            loginActivity.finish();
                            EventReporter.report("login_fail", "reason" , message);
                            Log.v("tags", "date为空");
                        }
                    } else {
                        // Any status other than 200, including the 0 that optInt gives for a
                        // missing one.
                        ToastUtils.show(getContext(),getResources().getString(R.string.tip_login_fail)+ " " +message);
                        loginActivity.finish();
                        EventReporter.report("login_fail", "reason" , message);
                        Log.v("tags", "status获取平台toke失败");
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or data that is not an object, ends here; no server
                    // message is shown since none could be read.
                    e.printStackTrace();
                    ToastUtils.show(getContext(), R.string.tip_login_fail);
                    loginActivity.finish();
                    EventReporter.report("login_fail", "reason" , "json解析错误");
                    Log.v("tags", "json获取平台toke失败");
                }
            });
        }
        @JavascriptInterface
        public void getAccountName(String accountName) {
            // Empty values are ignored, so a navigation from a page with a blank field keeps the
            // name captured earlier.
            if (StringUtils.isEmpty(accountName))
                return;
            SelroRexFragment.this.accountName = accountName;
        }
    }
    /**
     * Direct-login path from LoginPopupClickListener: sends the token with bind=0 and logs in on a
     * 200 reply with data. It must be called on the UI thread, since it changes ursProgressBar at
     * once; both callbacks switch back to the UI thread.
     */
    void bindBlizzardToken(String blizzardToken) {
        //登录数据发送服务器，获取本地平台pid
        ursProgressBar.setVisibility(View.VISIBLE);
        // Uri.encode escapes the token so characters such as '&' or '=' cannot split the query;
        // for example "a&b" is sent as "a%26b".
        String url = "https://account-gateway.example/nebnbind?blizzardToken=" + Uri.encode(blizzardToken) + "&bind=0" + CommonParams.buildQuery(false);
        // A new client is built on each call, and the request is a GET since the builder sets no
        // method.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        // enqueue runs the request off the main thread and calls back on an OkHttp worker thread,
        // so both callbacks post to the UI thread before touching views.
        call.enqueue(new Callback() {
            @Override
            public void onFailure( Call call, IOException e) {
                // If the fragment is gone, the failure is dropped and ursProgressBar is left as it
                // is.
                if (getActivity() == null || isDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    ToastUtils.show(getContext(), R.string.tip_bind_err);
                    ursProgressBar.setVisibility(View.GONE);
                    // A network failure also ends the login activity, after the bind-error toast.
                    loginActivity.finish();
                    EventReporter.report("login_fail", "reason" , "无网");
                    Log.v("tags", "bind 无网获取平台toke失败");
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (getActivity() == null || isDestroyed()) {
                    // The body is never read on this early return, so closing the response here
                    // releases its connection.
                    response.close();
                    return;
                }
                // string() reads the whole body with blocking I/O, so it runs here on the worker
                // thread; it consumes the body and closes the response, and only the resulting
                // text crosses to the UI thread.
                String body = response.body().string();
                getActivity().runOnUiThread(() -> {
                    // Hidden before parsing so the bar clears on every outcome, parse errors
                    // included.
                    ursProgressBar.setVisibility(View.GONE);
                    JSONObject json;
                    try {
                        json = new JSONObject(body);
                        int status = json.optInt("status");
                        String message = json.optString("message");
                        if (status == 200) {
                            String data = json.optString("data");
                            if (!StringUtils.isEmpty(data) && !data.equals("{}")) {
                                JSONObject jsonData = new JSONObject(data);
                                // Unlike show, there is no playerId test here: any 200 reply with
                                // data logs in, e.g. {"playerId":0} still succeeds and reports
                                // playerId "0".
                                int playerId = jsonData.optInt("playerId");
                                    ToastUtils.show(getContext(), R.string.tip_login_success);
                                    AppHelper.setLoginInfo(data);
                                    AppHelper.setLoginType("battlenet");
                                    loginActivity.notifyLoggedIn();
                                    if (loginActivity.fromSource != null){
                                        AppHelper.sendTabSwitchBroadcast(getActivity(), "my");
                                    }
                                    loginActivity.finish();
                                    DATracker.getInstance().getPeople().setAccount(accountName);
                                    DATracker.getInstance().getPeople().set("channel", "battlenet");
                                    DATracker.getInstance().getPeople().set("playerId", String.valueOf(playerId));
                                    EventReporter.report("login_success");
                                    AppHelper.subscribePush(getContext(), PushRegistrationHolder.registrationId, null, null);
                            } else {
                                // Bind failures use tip_bind_err rather than tip_login_fail,
                                // followed by the server message.
                                ToastUtils.show(getContext(),getResources().getString(R.string.tip_bind_err)+ " " +message);
                                loginActivity.finish();
                                EventReporter.report("login_fail", "reason" , message);
                                Log.v("tags", "bind date为空");
                            }
                        } else {
                            // Any status other than 200, including the 0 that optInt gives for a
                            // missing status.
                            ToastUtils.show(getContext(),getResources().getString(R.string.tip_bind_err)+ " " +message);
                            loginActivity.finish();
                            EventReporter.report("login_fail", "reason" , message);
                            Log.v("tags", "bind status获取平台toke失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Invalid JSON in the body or in data ends here with the bind-error toast
                        // alone.
                        ToastUtils.show(getContext(), R.string.tip_bind_err);
                        loginActivity.finish();
                        EventReporter.report("login_fail", "reason" , "json解析错误");
                        Log.v("tags", "bind json获取平台toke失败");
                    }
                });
            }
        });
    }
}
