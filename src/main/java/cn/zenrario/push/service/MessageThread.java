/*
 * Runs the push connection on its own thread. run() fetches a Route over HTTP, opens a socket to
 * the routed host, sends a SYN Talk, then blocks in readData, which splits incoming bytes into
 * frames and passes each Talk to handleData. Frames are a varint length, the protobuf body and one
 * trailing zero byte, in both directions. The service calls checkHeartbeat from its alarm and
 * startPush/stopPush from other threads, so mStatus, mSocket, mRoute and the heartbeat timestamps
 * are shared across threads. Delivered message IDs are kept as empty files in mMsgIdDir to drop
 * duplicates.
 */
package cn.zenrario.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import cn.zenrario.push.client.PushManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

import pushproto.Push;

class MessageThread extends Thread {

    /**
     * Starts as END, so run() idles with growing sleeps until startPush sets PUSHING. It is atomic
     * because service threads set it while this thread reads it.
     */
    final AtomicInteger mStatus = new AtomicInteger(END);
    /**
     * Cached between connections. It is cleared on a failed connect or a REROUTE, so the next
     * attempt fetches a fresh route.
     */
    Route mRoute = null;
    Socket mSocket;
    InputStream mInputStream;
    OutputStream mOutputStream;
    /**
     * Set by a SYNACK and cleared when that connection's read loop ends. checkHeartbeat sends
     * heartbeats only while it is true.
     */
    boolean mIsPushReady;
    AlarmManager mAlarmManager;
    PendingIntent mHeartbeatPendingIntent;
    String mClientId;
    File mMsgIdDir;
    Context mContext;

    /**
     * Updated on every parsed Talk and at the start of each connection attempt. checkHeartbeat
     * compares it with mLastSendHeartbeatTime.
     */
    private long mLastReceivePushTime = System.currentTimeMillis();
    private long mLastSendHeartbeatTime;

    /**
     * If a heartbeat gets no Talk back within 60 s, checkHeartbeat gives up on the socket.
     */
    private static final long kHeartbeatRespTimeout = 60 * 1000;

    static final int PUSHING = 1;
    static final int END = 2;

    static final int DATA_SIZE = 1024;
    /**
     * A one-element array, so its single byte is 0. It is appended after every written frame, and
     * readData requires a 0 in that position on every received frame.
     */
    static final byte PALLET[] = new byte[1];

    private static final long kMaxHeartbeatTimerInterval = 3 * 60 * 1000;

    /**
     * Builds the heartbeat broadcast PendingIntent with request code 1, so run() and stopPush
     * cancel and re-arm the same alarm. It also creates the message-ID directory under the app
     * files dir if absent.
     */
    public MessageThread(Context context) {
        mContext = context;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mHeartbeatPendingIntent = PendingIntent.getBroadcast(mContext, 1, new Intent(
                PushService.ACTION_HEARTBEAT), PendingIntent.FLAG_UPDATE_CURRENT);
        mMsgIdDir = new File(mContext.getFilesDir(), Const.MSG_ID_DIR);
        if (!mMsgIdDir.exists()) {
            mMsgIdDir.mkdir();
        }
    }

    /**
     * Check code that ties an install ID to this device: the MD5 hex of a fixed app string, the ID
     * and the device ID. A stored ID that was edited or copied from another device fails the match
     * in getInstallId.
     */
    private String genCode(String installID) {
        final String app = "is03wq";
        return Util.toMD5Hex(app + installID + Util.getDeviceID(mContext));
    }

    /**
     * Uses the cached ID from INSTALL_ID_FILE when its key "0" equals genCode of key "1".
     * Otherwise it requests an ID from INSTALL_ID_URL plus the app ID, and saves it with its code
     * when non-empty. A reply without "installid" makes getString throw JSONException, which
     * reaches run() and fails that attempt.
     */
    private String getInstallId() throws IOException, JSONException {
        String installID = null;
        File file = new File(Const.INSTALL_ID_FILE);
        JSONObject object = Util.loadFromFile(file);
        if (object != null) {
            String code = object.optString("0");
            installID = object.optString("1");
            if (code.equals(genCode(installID))) {
                Log.i("MessageThread", "get install id " + installID + " from disk");
            } else {
                Log.w("MessageThread", "get invalid install id " + installID + " from disk");
                // Discarding the mismatched ID forces the network fetch below.
                installID = null;
            }
        }
        if (installID == null) {

            String ret = Util.getStringFromUrl(Const.INSTALL_ID_URL + "/"
                    + PushManager.sAppId);

            JSONObject retObj = new JSONObject(ret);
            installID = retObj.getString("installid");
            if (!TextUtils.isEmpty(installID)) {

                Log.i("MessageThread", "get install id " + installID + " from net");

                JSONObject obj = new JSONObject();
                obj.put("0", genCode(installID));
                obj.put("1", installID);

                Util.saveToFile(obj, file);
            }
        }
        return installID;
    }

    /**
     * Drains the stream through a 1024-byte buffer until read returns -1. On IOException it
     * returns the bytes collected so far.
     */
    public static byte[] readByteStream(InputStream is) {
        byte[] outPutData = new byte[DATA_SIZE];
        ByteArrayBuffer result = new ByteArrayBuffer(DATA_SIZE);
        try {
            for (; ; ) {
                int res = is.read(outPutData);
                if (res == -1) {
                    break;
                }
                result.append(outPutData, 0, res);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toByteArray();
    }

    /**
     * 向某个channel写数据
     *
     * @param talk
     * @return 如果发送成功, 返回true
     */
    public synchronized boolean write(final Push.Talk talk) {
        // Being synchronized keeps the SYN, ACK, heartbeat and binder sendMessage writes, which
        // come from different threads, from interleaving bytes of one frame.
        boolean success = true;
        L.v("MessageThread talk=%s", talk);
        try {
            byte[] data = talk.toByteArray();
            int dataLength = data.length;
            // The frame is the varint length, the body, then the PALLET zero byte. For example, a
            // 5-byte body becomes [5, b0..b4, 0], 7 bytes in all.
            byte[] length = Util.writeUInt32Variant(data.length);

            byte[] lengthAndData = Util.byteMerger(length, data);
            byte[] all = Util.byteMerger(lengthAndData, PALLET);
            mOutputStream.write(all);
            mOutputStream.flush();
            L.v("MessageThread.write,dataLength=%d,all=%s,allString=%s", dataLength, Arrays.toString
                    (all), new String(all, "UTF-8"));

        } catch (IOException e) {
            e.printStackTrace();
            Util.closeSocket(mSocket);
            success = false;
        }
        return success;
    }

    /**
     * A loop that never exits. Each pass sleeps, then, if pushing is wanted, connects, handshakes
     * and reads until that connection ends or throws.
     */
    @Override
    public void run() {

        // failedTimes counts passes since the last sent SYN and picks the sleep below: 0 gives 1
        // s, 3 gives 8 s, and 6 or more gives the 60 s cap (64 s would exceed it).
        for (int failedTimes = 0; ; failedTimes++) {
            // 出错等待时间以1秒起步, 指数递增, 最大等待时间为1分钟
            long time = (long) Math.min(1000 * 60, 1000 * Math.pow(2, failedTimes));
            L.v("MessageThread sleep begin:%s", time);

            // startPush interrupts this sleep, so a start request is acted on at once rather than
            // after up to 60 s.
            try {
                sleep(time);
            } catch (InterruptedException e) {
                // 强制结束sleep状态
                L.v("MessageThread sleep interrupted");
            }

            // Reset before each attempt, so checkHeartbeat never weighs a new heartbeat against a
            // receive time from an earlier connection.
            mLastReceivePushTime = System.currentTimeMillis();

            // While stopped, the loop keeps cycling with sleeps capped at 60 s.
            if (!needPushing()) {
                L.v("MessageThread do not need push, continue");
                continue;
            }
            // Stops heartbeat alarms left from the previous connection. They are re-armed only
            // after the SYN is sent.
            mAlarmManager.cancel(mHeartbeatPendingIntent);
            try {

                // A route fetch or parse failure throws into the outer catch. The pass then counts
                // as failed, and mRoute stays null for the next try.
                if (mRoute == null) {
                    L.v("MessageThread begin get route");
                    mRoute = new Route(Util.getStringFromUrl(Const.ROUTE_URL));
                }
                L.v("MessageThread route:%s", mRoute);

                if (mSocket != null && mSocket.isConnected()) {
                    L.v("MessageThread origin mSocket connected,force close");
                    Util.closeSocket(mSocket);
                }

                mSocket = new Socket();
                // Timeouts come from the routed heartbeat interval. With heart=60 s, reads time
                // out after 120 s and connect after 24 s, and the alarm below fires every 30 s.
                mSocket.setSoTimeout((int) mRoute.mHeartbeatInterval * 2);
                try {
                    mSocket.connect(new InetSocketAddress(mRoute.mHostIp,
                            mRoute.mHostPort), (int) (mRoute.mHeartbeatInterval * 0.4));
                } catch (Exception ex) {
                    L.v("MessageThread.run e=%s", ex.toString());
                    // A failed connect drops the cached route, so the next pass asks for a new
                    // host.
                    mRoute = null;
                    continue;
                }

                mInputStream = mSocket.getInputStream();
                mOutputStream = mSocket.getOutputStream();

                // 发送SYN
                write(Push.Talk.newBuilder().setType(Push.Talk.ProType.SYN)
                        .setNettype(Util.getNetworkTypeDescription(mContext)).setInstallid(
                                getInstallId()).setAppid(PushManager.sAppId)
                        .setClientver(PushManager.sAppVer).setClienttype("android").build());

                // 循环末尾的自增会把它恢复为0
                failedTimes = -1;

                // Half-interval alarms drive checkHeartbeat, with the first firing one period from
                // now.
                long time2 = (long) (mRoute.mHeartbeatInterval * 0.5);
                mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +
                        time2, time2, mHeartbeatPendingIntent);

                // 阻塞读, 每个read大于等于1个字节
                readData();

            } catch (Exception ex) {
                L.v("MessageThread send begin. Exception at PushHandler(START) ");
                L.exception(ex);
            }
            // Reached when readData returns or anything in the attempt throws. Once a SYN was
            // sent, failedTimes becomes 0 on the next pass, so the reconnect waits 1 s.
            mIsPushReady = false;
            L.v("MessageThread end read data");

        }
    }

    /**
     * 阻塞读取数据，将不同的msg分离出来交给handleData处理
     *
     * @throws java.io.IOException
     */
    void readData()
            throws IOException {
        // data holds received bytes not yet consumed. It may end mid-frame, in which case the
        // remainder waits for the next read.
        byte[] data = new byte[0];
        byte buffer[] = new byte[DATA_SIZE];
        // Checked once per socket read, so stopPush takes effect here only after the blocked read
        // returns or fails.
        while (needPushing()) {
            L.v("MessageThread.readData.socket=%s,localServer:%s:%d,remoteServer=%s", mSocket,
                    mSocket.getLocalAddress(), mSocket.getLocalPort(), mSocket
                            .getRemoteSocketAddress());
            L.v("MessageThread.readData.socket Local Address:%s", Util.getLocalIPAddress());
            // Blocks until bytes arrive or the socket timeout passes. A timeout throws
            // SocketTimeoutException, an IOException, out to run().
            int count = mInputStream.read(buffer);
            L.v("MessageThread.readData read:%s", count);
            // -1 means the peer closed the stream.
            if (count < 0) {
                L.v("MessageThread.readData very break,count < 0");
                break;
            } else {
                // 合并数据
                data = Util.byteMerger(data, buffer, count);
                L.v(
                        "ClientPush.readData Util.byteMerger,data.length=%d,data=%s,buffer"
                                + ".length=%d",
                        data.length, data.toString(), buffer.length);
                // 把buffer合并到data中来

                while (data.length > 0) {
                    // 读取长度前缀
                    Pair<Long, Integer> varInt = Util.readRawVarint64(data);
                    // With a negative length, parsing stops and the buffered bytes wait for the
                    // next read.
                    if (varInt.first < 0) {
                        L.v("MessageThread.readData break,varInt.first");
                        break;
                    }
                    // varInt.second is the prefix size in bytes and varInt.first the body length.
                    // For example, a 1-byte prefix and a 5-byte body give totalLength 7, with the
                    // pallet at index 6.
                    int totalLength = varInt.second + varInt.first.intValue() + 1;
                    // Incomplete frame: keep the bytes and read more.
                    if (data.length < totalLength) {
                        L.v("MessageThread.readData break,data.length=%d,totalLength=%d", data
                                .length, totalLength);
                        break;
                    }
                    // 验证pallet是否合法
                    if (data[totalLength - 1] != 0) {
                        L.v("MessageThread.readData very break,data[%d - 1]=%d,data=%s",
                                totalLength, data[totalLength - 1], data.toString());
                        Util.closeSocket(mSocket);
                        return;
                    }
                    // A malformed body makes parseFrom throw InvalidProtocolBufferException, an
                    // IOException, which ends readData.
                    Push.Talk talk = Push.Talk.parseFrom(Arrays.copyOfRange(data, varInt.second,
                            (int) (varInt.second + varInt.first)));
                    L.v("MessageThread.readData talk=%s", talk);
                    if (talk != null) {
                        mLastReceivePushTime = System.currentTimeMillis();
                        try {
                            // Errors while handling one Talk are logged and swallowed, so later
                            // frames in the same buffer are still processed.
                            handleData(talk);
                        } catch (Throwable e) {
                            L.v("MessageThread.readData throwable=%s", e.toString());
                            e.printStackTrace();
                        }
                    }
                    // Drops the consumed frame. The inner loop repeats while bytes remain, so one
                    // read can yield several Talks.
                    data = Arrays.copyOfRange(data, totalLength, data.length);

                    L.v(
                            "MessageThread.readData Arrays.copyOfRange end,totalLength=%d,data" +
                                    ".length=%d,data=%s",
                            totalLength, data.length, data);
                }
            }

        }
        Util.closeSocket(mSocket);

    }

    /**
     * SYNACK marks the session ready and broadcasts the client ID. ERR and REROUTE end the
     * connection, and REROUTE also forces a new route. BUSSINESS is acknowledged, de-duplicated
     * and broadcast. Other types are ignored.
     */
    void handleData(Push.Talk talk) throws IOException {
        switch (talk.getType()) {
            case SYNACK:
                // Enables the heartbeats sent from checkHeartbeat.
                mIsPushReady = true;
                PushManager.sApp.sendBroadcast(new Intent("cn.zenrario.push.resume"));
                mClientId = talk.getClientid();
                L.v("MessageThread clientId:" + mClientId);
                Log.i("push", "clientID: " + mClientId);
                // setPackage limits the client-ID broadcast to the host app's own receivers.
                PushManager.sApp.sendBroadcast(new Intent("cn.zenrario.push.client_id")
                        .setPackage(PushManager.sApp.getPackageName())
                        .putExtra("client_id", mClientId));
                break;
            case ERR:
                L.v("MessageThread send begin. GOT ERROR,talk=%s", talk.toString());
                // 重新actionSYN
                Util.closeSocket(mSocket);
                break;
            case REROUTE:
                // 重新START
                mRoute = null;
                L.v("MessageThread send begin. GOT RE_ROUTE");
                Util.closeSocket(mSocket);
                break;
            case BUSSINESS:
                // 第一步，回复ACK，并判断消息重复
                long msgId = talk.getMsgid();
                // The ACK goes out before the duplicate check, so a redelivered message is
                // acknowledged again but not rebroadcast.
                write(Push.Talk
                        .newBuilder()
                        .setType(Push.Talk.ProType.ACK)
                        .setAckmsgid(msgId)
                        .setDatatype(talk.getDatatype()).build());

                // One empty file per delivered msgId marks it as seen. The files live in the files
                // dir, so this survives process restarts.
                File msgIdFile = new File(mMsgIdDir, Long.toString(msgId));
                if (!msgIdFile.exists()) {
                    byte[] data = talk.getBussdata().toByteArray();
                    // 第二步，解压后广播消息内容
                    switch (talk.getZiptype()) {
                        case 1:// 内容已使用gzip压缩
                            data = readByteStream(new GZIPInputStream(new ByteArrayInputStream(data)));

                            break;
                    }

                    PushManager.sApp.sendBroadcast(new Intent("cn.zenrario.push.push")
                            .setPackage(PushManager.sApp.getPackageName())
                            .putExtra("data", data)
                            .putExtra("dt", talk.getDatatype())
                            .putExtra("msg_id", talk.getMsgid()));

                    try {
                        // Created only after the broadcast. If creation fails, a redelivery of
                        // this ID is broadcast again.
                        msgIdFile.createNewFile();
                    } catch (IOException e) {
                    }
                }

                // 第三步，清理旧的消息ID文件
                File[] files = mMsgIdDir.listFiles();

                // Bounds the seen-ID set. Once there are more than 100 files, the 50 oldest by
                // modification time are deleted, so 101 files leave 51.
                if (files.length > 100) {
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            long l = lhs.lastModified();
                            long r = rhs.lastModified();
                            // Ascending order: -1 when lhs is older, so files[0..49] are the
                            // oldest.
                            return l >= r ? (l == r) ? 0 : 1 : -1;
                        }
                    });

                    for (int i = 0; i < 50; i++) {
                        files[i].delete();
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Called on each heartbeat alarm. If the last heartbeat is newer than the last received Talk
     * and more than 60 s old, the socket is given up. Otherwise, once the session is ready, a
     * heartbeat is sent when at least 0.6 times the interval has passed since the previous one.
     */
    public void checkHeartbeat() {
        long curTime = System.currentTimeMillis();
        L.v("MessageThread.checkHeartbeat, sendT: " + mLastSendHeartbeatTime + ", recvT: "
                + mLastReceivePushTime + ", curT: " + curTime);

        // True only while a heartbeat is unanswered, because any parsed Talk moves
        // mLastReceivePushTime past it.
        if (mLastSendHeartbeatTime > mLastReceivePushTime) {
            long time = curTime - mLastSendHeartbeatTime;
            if (time > kHeartbeatRespTimeout) {
                L.v("MessageThread.checkHeartbeat, time=%d, kHeartbeatRespTimeout=%d", time,
                        kHeartbeatRespTimeout);
                Util.closeSocket(mSocket);
                return;
            }
        }

        // A local copy, because run() may set mRoute to null on its own thread.
        Route route = mRoute;
        // With a 60 s interval and alarms every 30 s, the 36 s threshold is passed on every second
        // alarm, so heartbeats go out about once a minute.
        if (mIsPushReady && route != null
                && mLastSendHeartbeatTime + route.mHeartbeatInterval * 0.6 <= curTime) {
            L.v("MessageThread.checkHeartbeat, send heartbeat");
            mLastSendHeartbeatTime = curTime;
            write(Push.Talk.newBuilder().setType(Push.Talk.ProType.HEART).build());
        }
    }

    public void startPush() {
        // The status is set before the interrupt, so the woken run loop sees PUSHING.
        mStatus.set(PUSHING);
        this.interrupt();
    }

    public void stopPush() {
        // run() keeps looping afterwards but skips connecting until startPush.
        mStatus.set(END);
        mAlarmManager.cancel(mHeartbeatPendingIntent);
        Util.closeSocket(mSocket);
    }

    public boolean needPushing() {
        return mStatus.get() == PUSHING;
    }

}
