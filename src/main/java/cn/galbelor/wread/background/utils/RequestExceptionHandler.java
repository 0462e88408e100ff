/*
 * Installs a process-wide uncaught exception handler. It logs the thread name and full stack
 * trace, then passes the exception to whichever default handler was installed before it.
 */
package cn.galbelor.wread.background.utils;

import android.content.Context;
import android.util.Log;

import cn.cydevex.util.LogEx;

/**
 * 全局未捕获异常处理: 先记录日志, 再交给系统默认处理.
 */
public class RequestExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler mDefault;

    private RequestExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        mDefault = defaultHandler;
    }

    public static void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Repeated init calls leave the existing handler in place, so one crash is not wrapped and
        // logged several times.
        if (!(current instanceof RequestExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new RequestExceptionHandler(current));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogEx.e("uncaught exception in " + thread.getName() + ": " + Log.getStackTraceString(ex));
        // If no earlier handler existed, the exception is only logged.
        if (mDefault != null) {
            mDefault.uncaughtException(thread, ex);
        }
    }
}
