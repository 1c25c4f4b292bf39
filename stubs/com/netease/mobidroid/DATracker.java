/*
 * Stand-in for the NetEase analytics SDK (DATracker; not served): it records events and people
 * properties; upload() hands the queued events on to the uploaded list and empties the queue.
 * Nothing leaves the machine.
 */
package com.netease.mobidroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DATracker {

    /** One tracked event with its properties. */
    public static final class Event {
        public final String name;
        public final Map<String, String> properties;

        Event(String name, Map<String, String> properties) {
            this.name = name;
            this.properties = properties == null ? Collections.emptyMap() : new HashMap<>(properties);
        }
    }

    /** The people profile: the account and its properties. */
    public static final class People {
        private String account;
        private final Map<String, String> properties = new HashMap<>();

        public synchronized void setAccount(String account) {
            this.account = account;
        }

        public synchronized void set(String key, String value) {
            properties.put(key, value);
        }

        public synchronized String getAccount() {
            return account;
        }

        public synchronized String get(String key) {
            return properties.get(key);
        }
    }

    private static final DATracker INSTANCE = new DATracker();

    private Context context;
    private String appKey;
    private final People people = new People();
    private final List<Event> queue = new ArrayList<>();
    private final List<Event> uploaded = new ArrayList<>();

    public static DATracker getInstance() {
        return INSTANCE;
    }

    public static DATracker enableTracker(Context context, String appKey) {
        INSTANCE.context = context.getApplicationContext();
        INSTANCE.appKey = appKey;
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public People getPeople() {
        return people;
    }

    public void trackEvent(String name) {
        trackEvent(name, null);
    }

    public synchronized void trackEvent(String name, Map<String, String> properties) {
        queue.add(new Event(name, properties));
    }

    /** Hands every queued event on and empties the queue. */
    public synchronized void upload() {
        uploaded.addAll(queue);
        queue.clear();
    }

    public synchronized List<Event> getQueuedEvents() {
        return new ArrayList<>(queue);
    }

    public synchronized List<Event> getUploadedEvents() {
        return new ArrayList<>(uploaded);
    }
}
