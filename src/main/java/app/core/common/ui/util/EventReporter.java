/*
 * Static wrappers that forward analytics events to the DATracker singleton, optionally with one
 * property.
 */
package app.core.common.ui.util;

import com.netease.mobidroid.DATracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's one analytics entry: hands each event to DATracker.
 */
public final class EventReporter {

    private EventReporter() {
    }

    public static void report(String event) {
        DATracker.getInstance().trackEvent(event);
    }

    public static void report(String event, String key, String value) {
        // A fresh map per call holds exactly one pair; HashMap accepts a null key or value as
        // given.
        Map<String, String> properties = new HashMap<>();
        properties.put(key, value);
        DATracker.getInstance().trackEvent(event, properties);
    }
}
