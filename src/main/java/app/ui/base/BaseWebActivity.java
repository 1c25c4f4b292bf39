/*
 * Swipe-back activity whose back key first walks back through a WebView's history, and which
 * forwards pause, resume and destroy to that WebView once a subclass assigns it.
 */
package app.ui.base;

import android.os.Bundle;
import android.webkit.WebView;

public class BaseWebActivity extends SwipeBackActivity {
    protected WebView webView;
    public boolean webBackDisabled;


    @Override
    public void onBackPressed() {
        // webBackDisabled makes back leave the screen even when the page has history; the keyboard
        // is hidden first.
        if (!webBackDisabled && webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            toggleKeyboard(false);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        if (webView != null)
            webView.destroy();
        super.onDestroy();

    }


    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }
}
