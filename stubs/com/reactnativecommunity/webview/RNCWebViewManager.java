/*
 * Stand-in for react-native-webview (not served): the manager makes the web view a React screen
 * asks for, and sets its props by their @ReactProp names. No page runs here.
 */
package com.reactnativecommunity.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;

public class RNCWebViewManager {

    public static class RNCWebView extends WebView {
        public RNCWebView(ThemedReactContext reactContext) {
            super(reactContext);
        }
    }

    public static class RNCWebViewClient extends WebViewClient {
    }

    public String getName() {
        return "RNCWebView";
    }

    protected RNCWebView createRNCWebViewInstance(ThemedReactContext reactContext) {
        return new RNCWebView(reactContext);
    }

    protected void addEventEmitters(ThemedReactContext reactContext, WebView view) {
        view.setWebViewClient(new RNCWebViewClient());
    }

    /** The view for a screen, as the host makes it. */
    public WebView createViewInstance(ThemedReactContext reactContext) {
        // Only makes the view and sets its client; the react-native-webview manager's
        // createViewInstance also sets up the web view's settings and its chrome client, which
        // this stub skips.
        WebView view = createRNCWebViewInstance(reactContext);
        addEventEmitters(reactContext, view);
        return view;
    }

    /** Sets the prop as the host does: through the setter whose @ReactProp carries its name. */
    public void setProperty(WebView view, String name, Object value) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(name)) {
                try {
                    method.invoke(this, view, value);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(name, e);
                }
            }
        }
        throw new IllegalArgumentException("no prop " + name);
    }
}
