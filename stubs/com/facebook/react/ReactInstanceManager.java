/*
 * Stand-in for React Native (not served in a JVM-runnable form): a plain host that lets the app's
 * React screens and bridge run with no JavaScript engine. The instance manager makes the React context with
 * every package's native modules, and follows the resumed activity as the context's current one.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class ReactInstanceManager {
    private final ReactApplicationContext reactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        // The context is built at once with no JavaScript engine, whereas React Native creates it
        // in the background and getCurrentReactContext gives null until then.
        reactContext = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                reactContext.addNativeModule(module);
            }
            reactContext.addViewManagers(reactPackage.createViewManagers(reactContext));
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Every resumed activity of the application becomes current here, whereas React
                // Native sets it through onHostResume calls from the activity delegate.
                reactContext.setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (reactContext.getCurrentActivity() == activity) {
                    reactContext.setCurrentActivity(null);
                }
            }
        });
    }

    public ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }
}
