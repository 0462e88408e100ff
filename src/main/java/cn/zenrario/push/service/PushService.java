/*
 * Hosts the push connection as an Android service. onCreate starts a MessageThread, registers a
 * receiver for the heartbeat alarm and connectivity changes, and schedules a 5-minute alarm that
 * restarts the service. It then resumes pushing if the saved status says so. Bound clients get a
 * PushCommand stub whose start and stop toggle mStarted and the thread's status. While mStarted is
 * true, onDestroy starts the service again.
 */
package cn.zenrario.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.zenrario.push.client.PushManager;
import cn.zenrario.push.interfaces.PushCommand;
import cn.zenrario.push.interfaces.PushData;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class PushService extends BaseService {

    public static final String ACTION_LOG = "cn.zenrario.push.log";

    /**
     * Broadcast fired by MessageThread's repeating alarm and handled by mReceiver.
     */
    static final String ACTION_HEARTBEAT = "cn.zenrario.push.checkHeartbeat";

    MessageThread mMessageThread;
    AlarmManager mAlarmManager;
    PendingIntent mRestartIntent;

    Context mContext = null;
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            L.v("action:%s", action);
            if (PushService.ACTION_HEARTBEAT.equals(action)) {
                // mMessageThread is assigned in onCreate before the receiver is registered.
                mMessageThread.checkHeartbeat();
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                String socketLocalIP = "";
                if (mMessageThread != null && mMessageThread.mSocket != null) {
                    socketLocalIP = mMessageThread.mSocket.getLocalAddress().getHostAddress()
                            .toString();
                }
                ArrayList<String> ips = Util.getLocalIPAddressArrayPriorityWIFI();
                boolean needReconnect = !TextUtils.isEmpty(socketLocalIP) && !ips.isEmpty()
                        && !ips.contains(socketLocalIP);
                if (needReconnect) {
                    Util.closeSocket(mMessageThread.mSocket);
                }
                L.v("PushService.onReceive,sokcetIP=%s,localIPArray=%s", socketLocalIP, ips
                        .toString());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // The thread starts idle with status END. Only start() makes it connect.
        mMessageThread = new MessageThread(mContext);
        mMessageThread.start();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_HEARTBEAT);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, filter);

        File folder = new File(Const.BASE_FOLDER);
        if (!folder.exists() && !folder.mkdirs()) {
            L.v("error in create folder:%s", folder.getAbsolutePath());
        }
        File messageIdFile = new File(getFilesDir(), Const.MSG_ID_DIR);
        if (!messageIdFile.exists()) {
            messageIdFile.mkdir();
        }
        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Request code 1 with FLAG_UPDATE_CURRENT yields one shared PendingIntent, which is
        // cancelled and then re-armed. It first fires immediately, then every 300 s, and each
        // firing reaches onStartCommand.
        mRestartIntent = PendingIntent.getService(this, 1,
                new Intent(this, PushService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(mRestartIntent);
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                TimeUnit.SECONDS.toMillis(300), mRestartIntent);

        // Restores the persisted started state. Going through the stub also sends the start
        // broadcast.
        if (PushManager.getStatusFromSp()) {
            try {
                mPushCommandStub.start();
            } catch (RemoteException e) {
                L.exception(e);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each alarm-driven or explicit start retries pushing, and startPush also cuts short the
        // thread's backoff sleep.
        tryStartPush("onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mPushCommandStub;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        mMessageThread.stopPush();
        // A service destroyed while started relaunches itself and gets a new onCreate with a new
        // MessageThread.
        if (mStarted) {
            startService(new Intent(this, PushService.class));
        }
        L.v("PushService onDestroy,mStarted=%b", mStarted);
    }

    /**
     * Changed only through the stub, and it guards start and stop so repeated calls do nothing.
     */
    boolean mStarted = false;

    /**
     * Binder calls arrive on binder threads, concurrently with the main thread and MessageThread.
     */
    PushCommand.Stub mPushCommandStub = new PushCommand.Stub() {

        @Override
        public void start() throws RemoteException {
            if (!mStarted) {
                mStarted = true;
                L.v("send BEGIN. Push Command : start");
                // send begin action
                PushManager.sApp.sendBroadcast(new Intent("cn.zenrario.push.start"));
                mMessageThread.startPush();
            }
        }

        @Override
        public void stop() throws RemoteException {
            if (mStarted) {
                mStarted = false;
                L.v("send END. Push Command : end");
                PushManager.sApp.sendBroadcast(new Intent("cn.zenrario.push.stop"));
                mMessageThread.stopPush();
            }
        }

        @Override
        public boolean sendMessage(PushData data) throws RemoteException {
            // Returns MessageThread.write's result, which is false when the write failed.
            return mMessageThread.write(data.getData());
        }

        @Override
        public boolean hasStarted() throws RemoteException {
            // True when the service is started and the thread is in PUSHING state, regardless of
            // whether a connection is currently up.
            return mStarted && mMessageThread.needPushing();
        }
    };

    public static void sendLog(String log) {
        PushManager.sApp
                .sendBroadcast(new Intent(ACTION_LOG)
                        .setPackage(PushManager.sApp.getPackageName()).putExtra("log", log));
    }

    public void tryStartPush(String source) {
        // Does nothing unless the service is started and the network is available.
        if (mStarted && Util.isNetworkAvailable(mContext)) {
            L.v("startPush from: %s", source);
            mMessageThread.startPush();
        }
    }

}
