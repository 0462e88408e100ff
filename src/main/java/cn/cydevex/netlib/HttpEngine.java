/*
 * Holds what HttpTask needs to run: a cached pool of daemon worker threads for the requests, and a
 * Handler on the main looper that carries finish callbacks to the UI thread.
 */
package cn.cydevex.netlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 所有HttpTask共用的执行器: 工作线程池(请求并行)加主线程Handler(回调在主线程).
 */
public class HttpEngine {
    public static class UploadFile {
        final File _file;
        final String _fieldName;

        public UploadFile(File file, String fieldName) {
            _file = file;
            _fieldName = fieldName;
        }
    }

    /**
     * Static and replaced by each new engine; NetworkMonitor reads it.
     */
    static Context s_appContext;

    final ExecutorService m_executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpEngine");
            // Daemon threads do not keep the process alive.
            t.setDaemon(true);
            return t;
        }
    });
    final Handler m_handler = new Handler(Looper.getMainLooper());

    public HttpEngine(Context appContext) {
        s_appContext = appContext.getApplicationContext();
    }
}
