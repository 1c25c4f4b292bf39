/*
 * Stand-in for react-native-gesture-handler (not served): its root view is the React root view.
 */
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

/**
 * Adds no touch handling to ReactRootView, unlike the library's root view, which routes touches to
 * its gesture handlers.
 */
public class RNGestureHandlerEnabledRootView extends ReactRootView {
    public RNGestureHandlerEnabledRootView(Context context) {
        super(context);
    }
}
