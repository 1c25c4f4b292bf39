/*
 * At process start, sets up shared services in the order later calls rely on. It also exposes one
 * React Native host whose single package supplies the JavaScript bridge module and a web view
 * manager. The host is created with the application object and kept for the process's lifetime,
 * and React asks it for packages when it builds its instance.
 */
package com.wisdom.dzapp;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.netease.loginapi.URSdk;
import com.netease.mobidroid.DATracker;

import java.util.Collections;
import java.util.List;

import app.errorhandler.IoErrorHandler;
import app.errorhandler.RuntimeErrorHandler;
import app.errorhandler.SdkInitErrorHandler;
import lib.base.core.support.util.Prefs;
import project.bridge.RNBridge;
import project.util.CustomWebViewManager;
import project.util.CommonParams;

/**
 * The app's start: settings, request parameters, the login SDK with the app's error handlers,
 * analytics, and the React host with the bridge module and the custom web view.
 */
public class MainApplication extends Application implements ReactApplication {

    /** The login SDK's product for this app. */
    public static final String URS_PRODUCT = "war3app";

    /**
     * Only getPackages is overridden, so all other host settings keep ReactNativeHost's defaults.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // The single package creates a new RNBridge for each ReactApplicationContext it is
            // given.
            return Collections.singletonList(new ReactPackage() {
                @Override
                public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                    return Collections.singletonList(new RNBridge(reactContext));
                }

                @Override
                public List<Object> createViewManagers(ReactApplicationContext reactContext) {
                    return Collections.singletonList(new CustomWebViewManager());
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: Prefs.get and put dereference the static preferences set here, so any
        // earlier call, such as the AppHelper login accessors, would throw NullPointerException.
        Prefs.init(this);
        CommonParams.init(this);
        // URS_PRODUCT identifies the app to the login SDK, and the three handler instances are
        // created once here.
        URSdk.init(this, URS_PRODUCT, new SdkInitErrorHandler(), new IoErrorHandler(), new RuntimeErrorHandler());
        // Enables the tracker that EventReporter reaches through DATracker.getInstance.
        DATracker.enableTracker(this, getPackageName());
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
