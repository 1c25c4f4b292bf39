/*
 * Stand-in for React Native (not served in a JVM-runnable form): a plain host that lets the app's
 * React screens and bridge run with no JavaScript engine. A module the JavaScript side can call by name.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
