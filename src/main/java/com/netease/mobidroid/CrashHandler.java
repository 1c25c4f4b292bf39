/*
 * Installs itself as the process-wide default uncaught-exception handler while remembering the
 * handlers it replaced. A crash is first recorded in the session preferences, then passed on. init
 * must run before any crash, on the thread whose own handler should be kept, because it also
 * stores the context that markCrashSession needs. One instance exists per process through a holder
 * class.
 */
package com.netease.mobidroid;

import android.content.Context;
import android.os.Process;

/**
 * crash处理
 * 设置完当前crash标识后，再执行原有的异常处理代码，防止吞掉异常。
 * 没有原有的异常处理时直接结束进程。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context;
    private Thread.UncaughtExceptionHandler threadHandler;// 线程异常处理
    private Thread.UncaughtExceptionHandler defaultHandler;// 默认异常处理
    private Thread initThread;// 调用init的线程，threadHandler只属于它

    private CrashHandler() {
    }

    private static class CrashHandlerHolder {
        /**
         * The holder class is initialized on the first getInstance call, and JVM class
         * initialization makes that creation thread-safe without locking.
         */
        public static CrashHandler INSTANCE = new CrashHandler();
    }

    public static CrashHandler getInstance() {
        return CrashHandlerHolder.INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        //记录线程异常处理（没有自己的处理时返回的是线程组，它会转给默认处理，也就是本类，不记录）
        initThread = Thread.currentThread();
        // When a thread has no handler of its own, getUncaughtExceptionHandler returns its
        // ThreadGroup.
        threadHandler = initThread.getUncaughtExceptionHandler();
        if (threadHandler instanceof ThreadGroup) {
            threadHandler = null;
        }
        //记录默认异常处理
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        //将线程异常处理设置为null让后面的异常处理有机会处理异常
        Thread.currentThread().setUncaughtExceptionHandler(null);
        //将默认异常处理设为这个Crash异常处理
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The crash mark is written before delegating, because the next handler or killProcess may
        // end the process before a later write could run.
        markCrashSession();
        // The init thread's own handler wins over the previous default; other threads go to the
        // previous default. With neither, the process is killed so the crash does not leave it
        // running silently.
        if (threadHandler != null && t == initThread) {
            threadHandler.uncaughtException(t, e);
        } else if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * putString commits synchronously, so the mark is on disk before the process goes down.
     */
    private void markCrashSession() {
        // Uses the context saved by init.
        SharedPrefsHelper.getInstance(context).putString(
                SharedPrefsHelper.SESSION_PREF_FILE,
                SharedPrefsHelper.KEY_SESSION_START_TYPE,
                SharedPrefsHelper.START_TYPE_CRASH);
    }
}
