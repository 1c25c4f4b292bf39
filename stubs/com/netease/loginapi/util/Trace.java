/*
 * Stand-in for the NetEase account login SDK (URS; a sign-in service, not served). Its log.
 */
package com.netease.loginapi.util;

import android.util.Log;

public final class Trace {
    private Trace() {
    }

    public static void p(Class<?> source, String format, Object... args) {
        Log.d(source.getSimpleName(), String.format(format, args));
    }
}
