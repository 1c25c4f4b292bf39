/*
 * Stand-in for React Native (not served in a JVM-runnable form): a plain host that lets the app's
 * React screens and bridge run with no JavaScript engine. Makes the maps handed to JavaScript.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new WritableMap() {
            // Holds only strings, whereas React Native's map also stores numbers, booleans, nested
            // maps and arrays.
            private final Map<String, String> values = new HashMap<>();

            @Override
            public void putString(String key, String value) {
                values.put(key, value);
            }

            @Override
            public String getString(String key) {
                return values.get(key);
            }

            @Override
            public boolean hasKey(String key) {
                return values.containsKey(key);
            }
        };
    }
}
