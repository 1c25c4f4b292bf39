/*
 * Stand-in for React Native (not served in a JVM-runnable form): a plain host that lets the app's
 * React screens and bridge run with no JavaScript engine. A package contributes native modules to the
 * bridge.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    /**
     * Typed List<ViewManager> in React Native, plain objects here.
     */
    List<Object> createViewManagers(ReactApplicationContext reactContext);
}
