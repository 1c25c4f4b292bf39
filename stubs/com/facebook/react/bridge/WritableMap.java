/*
 * Stand-in for React Native (not served in a JVM-runnable form): a plain host that lets the app's
 * React screens and bridge run with no JavaScript engine. A map handed to JavaScript.
 */
package com.facebook.react.bridge;

public interface WritableMap {
    void putString(String key, String value);

    String getString(String key);

    boolean hasKey(String key);
}
