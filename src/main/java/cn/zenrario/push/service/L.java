/*
 * Logging helper: v formats a message, prefixes the calling thread's ID and writes it to logcat
 * under TAG, and exception logs a stack trace through v. Separately, asyncWriteLog queues text to
 * a dedicated handler thread. That thread appends timestamped lines to LOG_FILE, which keeps file
 * IO off the caller's thread and writes lines in submission order.
 */
package cn.zenrario.push.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class L {
    static final String TAG = "xc_push_wread";

    /**
     * Created at class load. The anonymous HandlerThread starts itself in its initializer, so
     * getLooper has a running looper to return.
     */
    public static final Handler WRITE_HANDLER = new Handler(new HandlerThread("write_log") {
        {
            start();
        }
    }.getLooper()) {

        FileWriter mWriter;

        {
            // Opened in append mode. If opening fails, mWriter stays null and every queued line is
            // silently dropped.
            try {
                mWriter = new FileWriter(Const.LOG_FILE, true);
            } catch (IOException e) {
                e.printStackTrace();
                mWriter = null;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mWriter != null) {
                try {
                    // Each line has the form "MM-dd HH:mm:ss : text". Flushing after every line
                    // keeps the file current if the process dies.
                    mWriter.write(MD_HMS.format(new Date()) + " : " + msg.obj + "\n");
                    mWriter.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    static void asyncWriteLog(String log) {
        WRITE_HANDLER.sendMessage(WRITE_HANDLER.obtainMessage(0, log));
    }

    static final SimpleDateFormat MD_HMS = new SimpleDateFormat("MM-dd HH:mm:ss");

    public static void v(String msg, Object... arg) {
        String v = Thread.currentThread().getId() + " ";
        try {
            // A format error, such as a stray '%' inside a logged stack trace, falls back to the
            // raw unformatted message.
            v += String.format(msg, arg);
        } catch (Exception e) {
            v += msg;
        }
        Log.i(TAG, v);
    }

    public static void exception(Throwable throwable) {
        v(Log.getStackTraceString(throwable));
    }

}
