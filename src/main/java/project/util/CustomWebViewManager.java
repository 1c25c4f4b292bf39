/*
 * React Native view manager that exposes a WebView to JavaScript under the name RCTCustomWebView,
 * building on the community RNCWebViewManager. It creates CustomWebView instances and sets a
 * CustomWebViewClient when event emitters are attached. It adds two props: blockNetworkImage,
 * passed straight to the WebView settings, and scrollEnabled, which installs a touch listener.
 * That listener records the finger's Y on ACTION_DOWN and, on each ACTION_MOVE, decides whether
 * the parent may intercept the gesture. lastMotionY and deltaY are fields of the manager, so every
 * WebView it manages shares them.
 */
package project.util;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.reactnativecommunity.webview.RNCWebViewManager;

public class CustomWebViewManager extends RNCWebViewManager {
    protected static final String REACT_CLASS = "RCTCustomWebView";
    /**
     * Written on each ACTION_MOVE as the current Y minus lastMotionY, so a positive value means
     * the finger has moved down since touch start.
     */
    private float deltaY;
    private float lastMotionY;

    protected static class CustomWebView extends RNCWebViewManager.RNCWebView {
        public CustomWebView(ThemedReactContext reactContext) {
            super(reactContext);
        }
    }

    protected static class CustomWebViewClient extends RNCWebViewManager.RNCWebViewClient {

    }

    @Override
    protected RNCWebViewManager.RNCWebView createRNCWebViewInstance(ThemedReactContext reactContext) {
        return new CustomWebView(reactContext);
    }

    @ReactProp(name = "blockNetworkImage")
    public void setBlockNetworkImage(WebView webView, boolean blockNetworkImage) {
        webView.getSettings().setBlockNetworkImage(blockNetworkImage);
    }

    @ReactProp(name = "scrollEnabled")
    @SuppressLint({"ClickableViewAccessibility"})
    public void setScrollEnabled(final WebView webView, boolean scrollEnabled) {
        Log.v("CustomWebViewManager", "WebView isScrollEnabled=" + scrollEnabled);
        if (scrollEnabled) {
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int action = motionEvent.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        CustomWebViewManager.this.lastMotionY = motionEvent.getY();
                        // On touch start the WebView claims the gesture, so a scrolling parent
                        // can't take it before the first move is judged.
                        webView.requestDisallowInterceptTouchEvent(true);
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // Hand a downward drag to the parent once the page is already at its top
                        CustomWebViewManager.this.deltaY = motionEvent.getY() - CustomWebViewManager.this.lastMotionY;
                        // Example: down at y=100, then a move to y=130, gives deltaY=30. If
                        // canScrollVertically(-1) is false, the page is already at its top and the
                        // parent gets the drag. An upward drag, or a page with room above, keeps
                        // the drag in the WebView.
                        if (CustomWebViewManager.this.deltaY > 0.0f && !webView.canScrollVertically(-1)) {
                            webView.requestDisallowInterceptTouchEvent(false);
                        } else {
                            webView.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    // Returning false leaves every event to the WebView's own handling; the
                    // listener only steers parent interception.
                    return false;
                }
            });
            return;
        }
        // With scrolling off, the view takes no focus, and the listener is replaced by one that
        // consumes nothing, which also drops the interception handling installed above.
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, final WebView view) {
        view.setWebViewClient(new CustomWebViewClient());
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
