package cn.cydevex.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * A thread with its own looper; handleMessage runs on it. Messages sent before the thread has
 * started wait and are handled once it runs. After close nothing more is handled.
 */
public class MessageThread extends Thread {

    private Handler mHandler;
    private final ArrayList<Message> mPending = new ArrayList<Message>();
    private boolean mClosed;

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            if (mClosed) {
                return;
            }
            mHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    MessageThread.this.handleMessage(msg);
                }
            };
            for (Message msg : mPending) {
                mHandler.sendMessage(msg);
            }
            mPending.clear();
        }
        Looper.loop();
    }

    public synchronized void sendMessage(Message msg) {
        if (mClosed) {
            return;
        }
        if (mHandler == null) {
            mPending.add(msg);
        } else {
            mHandler.sendMessage(msg);
        }
    }

    //子类在本线程处理消息
    protected void handleMessage(Message msg) {
    }

    //丢弃未处理的消息并结束线程
    public synchronized void close() {
        mClosed = true;
        mPending.clear();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quit();
        }
    }
}
