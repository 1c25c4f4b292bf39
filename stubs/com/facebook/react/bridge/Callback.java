/*
 * Stand-in for React Native (not served in a JVM-runnable form): a plain host that lets the app's
 * React screens and bridge run with no JavaScript engine. A JavaScript function handed to native code.
 */
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
