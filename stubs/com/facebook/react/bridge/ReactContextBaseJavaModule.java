/*
 * Stand-in for React Native (not served in a JVM-runnable form): a plain host that lets the app's
 * React screens and bridge run with no JavaScript engine. A native module with the application's React context.
 */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    protected ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }
}
