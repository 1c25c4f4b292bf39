/*
 * In-app browser screen. start() packs a title and a url into an Intent, and onCreate reads them
 * back, shows the title in the title bar and loads the url in a WebView with JavaScript, DOM
 * storage and zoom on and caching off. Both the title bar's left button and the system back key
 * step back through the WebView's history first, and leave the screen only when no history is
 * left. Link clicks pass through a WebViewClient that sends sms: links to openScheme and loads all
 * other links in the same view.
 */
package ray.toolkit.pocketx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.wisdom.dzapp.R;

import ray.toolkit.pocketx.base.PocketxMarker;

public class WebviewActivity extends Activity implements PocketxMarker {
    WebView webView;

    /**
     * Opens url under the given title. NEW_TASK lets a caller that is not an activity start it.
     */
    public static void start(Context context, String title, String url) {
        if (context != null) {
            Intent intent = new Intent(context, WebviewActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void openScheme(String scheme, Uri uri) {
        // Only the literal "sms:" scheme is acted on; any other value does nothing.
        if (scheme.equals("sms:")) {
            // ACTION_SENDTO with an sms uri asks the system for a messaging app addressed to that
            // uri.
            startActivity(new Intent(Intent.ACTION_SENDTO, uri));
        }
    }

    @Override
    public void onBackPressed() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        findViewById(R.id.layout_titlebar_menu_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WebviewActivity.this.webView.canGoBack()) {
                    WebviewActivity.this.webView.goBack();
                } else {
                    WebviewActivity.this.finish();
                }
            }
        });
        // getExtras() returns null for an Intent without extras; start() always puts both keys, so
        // a launch through it always has them.
        String url = getIntent().getExtras().getString("url");
        String title = getIntent().getExtras().getString("title");
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.qr_text_title)).setText(title);
        }
        this.webView = findViewById(R.id.urs_webview);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        // Wide viewport plus overview mode lays a page out at its declared width and starts it
        // zoomed out to fit the screen.
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        // Every load goes to the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // setMixedContentMode exists only from API 21. A secure page loads no plain-HTTP scripts
        // or resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // sms: links go to the system messaging app, everything else stays in this view
                Uri uri = Uri.parse(url.substring(url.lastIndexOf("/") + 1));
                if (url.contains("sms:")) {
                    WebviewActivity.this.openScheme("sms:", uri);
                } else {
                    view.loadUrl(url);
                }
                // Returning true tells the WebView that this client handled the navigation,
                // including the loadUrl call made for ordinary links.
                return true;
            }
        });
        this.webView.loadUrl(url);
    }
}
