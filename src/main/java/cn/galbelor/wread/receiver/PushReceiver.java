/*
 * Turns push-service broadcasts into app actions. A client-id broadcast stores the id in the push
 * binder. A push broadcast is deduplicated by message id, and for data type 2 its payload is
 * decoded as UTF-8 and passed to the notification handler. DynamicReceiver calls the same static
 * handleIntent, so a message that arrives through both receivers is handled once.
 */
package cn.galbelor.wread.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.notify.NotifyMessageHandler;

import java.util.HashSet;

public class PushReceiver extends BroadcastReceiver {

    /**
     * Grows for the life of the process and is never cleared, so it remembers every id seen by
     * either receiver.
     */
    private static final HashSet<Long> sHandledMsgIDs = new HashSet<Long>();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogEx.i("PushReceiver action: " + intent.getAction());
        handleIntent(intent);
    }

    public static void addAction(IntentFilter intentFilter) {
        intentFilter.addAction("cn.zenrario.push.client_id");
        intentFilter.addAction("cn.zenrario.push.push");
    }

    public static void handleIntent(Intent intent) {
        String action = intent.getAction();
        if ("cn.zenrario.push.client_id".equals(action)) {
            String clientID = intent.getStringExtra("client_id");
            AppInstances.getPushBinder().setClientID(clientID);
        } else if ("cn.zenrario.push.push".equals(action)) {
            // A missing msg_id reads as 0, so after one such message, every later message without
            // an id is treated as already handled.
            long msgID = intent.getLongExtra("msg_id", 0l);
            int dataType = intent.getIntExtra("dt", 0);
            byte[] data = intent.getByteArrayExtra("data");
            dealMsg(msgID, dataType, data);
        }
    }

    private static void dealMsg(long msgID, int dataType, byte[] data) {
        LogEx.i("msgID: " + msgID + ", dataType: " + dataType);
        // add returns false for an id already in the set; the id is recorded before the type
        // check, so messages of unknown types are also marked handled.
        if (!sHandledMsgIDs.add(msgID)) {
            LogEx.i("msgID: " + msgID + " has handled");
            return;
        }
        switch (dataType) {
            case 2:
                try {
                    NotifyMessageHandler.handleMessage(new String(data, "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

    }
}
