/*
 * Stand-in for React Native (not served in a JVM-runnable form): a plain host that lets the app's
 * React screens and bridge run with no JavaScript engine. The context holds the native modules, the current
 * activity, and records every event emitted to JavaScript.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    /** An event that was emitted to JavaScript. */
    public static final class EmittedEvent {
        public final String name;
        public final Object data;

        EmittedEvent(String name, Object data) {
            this.name = name;
            this.data = data;
        }
    }

    private final Map<Class<?>, NativeModule> nativeModules = new LinkedHashMap<>();
    private final List<Object> viewManagers = new ArrayList<>();
    private final List<EmittedEvent> emittedEvents = new ArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void addNativeModule(NativeModule module) {
        nativeModules.put(module.getClass(), module);
    }

    public void addViewManagers(List<Object> managers) {
        viewManagers.addAll(managers);
    }

    public List<Object> getViewManagers() {
        return viewManagers;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> type) {
        return type.cast(nativeModules.get(type));
    }

    /**
     * Only RCTDeviceEventEmitter is served here, and any other type throws. Its events are
     * recorded for getEmittedEvents and never reach JavaScript, unlike React Native, whose
     * getJSModule returns a proxy that calls into the JavaScript runtime.
     */
    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> type) {
        if (type != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("no JavaScript module " + type.getName());
        }
        return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> {
            synchronized (emittedEvents) {
                emittedEvents.add(new EmittedEvent(name, data));
            }
        };
    }

    public List<EmittedEvent> getEmittedEvents() {
        synchronized (emittedEvents) {
            return new ArrayList<>(emittedEvents);
        }
    }
}
