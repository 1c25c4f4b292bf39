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

    /**
     * Only the "sms:" scheme is acted on; any other value does nothing.
     */
    public void openScheme(String str, Uri uri) {
        if (str.equals("sms:")) {
            startActivity(new Intent("android.intent.action.SENDTO", uri));
        }
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        // Back steps through the page history first and leaves the activity only when there is
        // none.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_webview);
        findViewById(R.id.layout_titlebar_menu_left).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                if (WebviewActivity.this.webView.canGoBack()) {
                    WebviewActivity.this.webView.goBack();
                } else {
                    WebviewActivity.this.finish();
                }
            }
        });
        // The intent must carry extras, since getExtras() is dereferenced directly. "url" is
        // loaded as given; "title" is optional.
        String string = getIntent().getExtras().getString("url");
        String string2 = getIntent().getExtras().getString("title");
        if (!TextUtils.isEmpty(string2)) {
            ((TextView) findViewById(R.id.qr_text_title)).setText(string2);
        }
        this.webView = (WebView) findViewById(R.id.urs_webview);
        WebSettings settings = this.webView.getSettings();
        // JavaScript and DOM storage are enabled for the loaded pages.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        // Cache mode 2 is LOAD_NO_CACHE, so every load goes to the network.
        settings.setCacheMode(2);
        // setMixedContentMode exists only from API 21. Mode 1 is MIXED_CONTENT_NEVER_ALLOW: a
        // secure page loads no plain-HTTP scripts or resources.
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(1);
        }
        this.webView.setWebViewClient(new WebViewClient() {
            @Override // android.webkit.WebViewClient
            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                // sms: links go to the system messaging app, everything else stays in this view
                Uri parse = Uri.parse(str.substring(str.lastIndexOf("/") + 1));
                if (str.contains("sms:")) {
                    WebviewActivity.this.openScheme("sms:", parse);
                } else {
                    webView.loadUrl(str);
                }
                // Always true, so the WebView never loads on its own; non-sms URLs are loaded by
                // the explicit loadUrl call.
                return true;
            }
        });
        this.webView.loadUrl(string);
    }
}
