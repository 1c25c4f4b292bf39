/*
 * Stand-in for the NetEase account login SDK (URS; a sign-in service, not served). init() sets
 * the product and the application's error handlers, and fails without a product, a context or the
 * INTERNET permission; every error is offered to the handlers whose type matches before the
 * caller's callback, and an exception thrown by a callback is offered as a RUNTIME error.
 */
package com.netease.loginapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.loginapi.expose.URSAPI;
import com.netease.loginapi.expose.URSAPICallback;
import com.netease.loginapi.expose.URSErrorHandler;
import com.netease.loginapi.expose.URSException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URSdk {

    /** Makes the handle for one caller. */
    public static final class Builder {
        private final String product;
        private final URSAPICallback callback;

        Builder(String product, URSAPICallback callback) {
            this.product = product;
            this.callback = callback;
        }

        public NELoginAPI build() {
            return new NELoginAPI(product, callback);
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, NEConfig> CONFIGS = new HashMap<>();
    private static final List<URSErrorHandler> HANDLERS = new ArrayList<>();
    private static Context context;
    private static String defaultProduct;
    private static int generation;

    private URSdk() {
    }

    public static synchronized void init(Context appContext, String product, URSErrorHandler... handlers) {
        context = appContext == null ? null : appContext.getApplicationContext();
        defaultProduct = product;
        HANDLERS.clear();
        for (URSErrorHandler handler : handlers) {
            HANDLERS.add(handler);
        }
        if (product == null || product.isEmpty()) {
            deliverError(null, URSAPI.SDK_INIT, new URSException(URSException.SDK_INIT_NO_PRODUCT, 401, "product is empty"), null);
        } else if (context == null) {
            deliverError(null, URSAPI.SDK_INIT, new URSException(URSException.SDK_INIT_NO_CONTEXT, 402, "context is null"), null);
        } else if (context.checkSelfPermission(android.Manifest.permission.INTERNET) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            deliverError(null, URSAPI.SDK_INIT, new URSException(URSException.SDK_INIT_NOT_READY, 1001, "缺少网络权限"), null);
        }
    }

    public static synchronized NEConfig getConfig(String product) {
        NEConfig config = CONFIGS.get(product);
        if (config == null) {
            config = new NEConfig(product);
            CONFIGS.put(product, config);
        }
        return config;
    }

    public static Builder customize(URSAPICallback callback) {
        return customize(defaultProduct, callback);
    }

    public static Builder customize(String product, URSAPICallback callback) {
        return new Builder(product, callback);
    }

    public static NELoginAPI attach(URSAPICallback callback) {
        return customize(callback).build();
    }

    static synchronized void dropPending() {
        generation++;
    }

    static void deliverSuccess(URSAPICallback callback, URSAPI api, Object rsp, Runnable effect) {
        post(() -> {
            effect.run();
            if (callback != null) {
                try {
                    callback.onSuccess(api, rsp, null);
                } catch (RuntimeException e) {
                    offer(null, api, new URSException(URSException.RUNTIME, -1, String.valueOf(e.getMessage())), e);
                }
            }
        });
    }

    static void deliverError(URSAPICallback callback, URSAPI api, URSException error, Object extra) {
        post(() -> offer(callback, api, error, extra));
    }

    /** Offers the error to the matching handlers first; the callback hears it when none takes it. */
    private static void offer(URSAPICallback callback, URSAPI api, URSException error, Object extra) {
        List<URSErrorHandler> handlers;
        synchronized (URSdk.class) {
            handlers = new ArrayList<>(HANDLERS);
        }
        for (URSErrorHandler handler : handlers) {
            if ((handler.getErrorType() & error.getType()) != 0
                    && handler.handle(context, api, error.getType(), error.getCode(), error.getMessage(), extra)) {
                return;
            }
        }
        if (callback != null) {
            callback.onError(api, error.getType(), error.getCode(), error.getMessage(), null, extra);
        }
    }

    private static void post(Runnable task) {
        final int posted;
        synchronized (URSdk.class) {
            posted = generation;
        }
        MAIN.post(() -> {
            synchronized (URSdk.class) {
                if (posted != generation) {
                    return;
                }
            }
            task.run();
        });
    }
}
