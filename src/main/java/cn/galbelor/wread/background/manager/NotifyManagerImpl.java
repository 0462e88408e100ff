/*
 * Asks the server over HTTP POST about new subscription content and about discovery updates, and
 * relays the answers to listeners. Subscription results are kept in a counter that
 * clearSubscribeNotify resets locally, and every change is fanned out to the listener list. The
 * discovery answer is not stored; it is only passed to whichever single listener is registered
 * when the response arrives. Both requests carry the common header fields filled by ServerHelper.
 */
package cn.galbelor.wread.background.manager;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.Account;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyManagerImpl implements NotifyManager {
    /**
     * Only one discovery listener is held; registering again replaces the previous one.
     */
    private DiscoveryNotifyListener listener;

    @Override
    public void registerDiscoveryNotifyListener(DiscoveryNotifyListener listener) {
        this.listener = listener;
    }

    @Override
    public void unregisterDiscoveryNotifyListener() {
        listener = null;
    }

    @Override
    public void checkDiscoveryNotify() {
        SharedPreferences sp = AppInstances.getCommonPreference();
        // Defaults to 0 when the item was never clicked, so the server then receives t = 0.
        long t = sp.getLong(kKeyLastVisitDiscoveryTime, 0);

        JSONObject postData = new JSONObject();
        ServerHelper.fillHeaderInfo(postData);
        try {
            // Converts stored milliseconds to whole seconds by integer division, e.g. 5500 becomes
            // 5.
            postData.put("t", t / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpEngine engine = AppInstances.getHttpEngine();
        String url = ServerHelper.urlWithSuffix("/discover/check_flag");
        PostTask checkDiscoveryTask = new PostTask(url, engine, postData, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // On failure nothing is reported, so the listener keeps whatever state it had.
                if(task.m_result._succ) {
                    int flag = task.m_result._data.optInt("flag");
                    // Any nonzero flag counts as having something new.
                    boolean has = (flag != 0);
                    // The field is read when the response arrives, so a listener unregistered in
                    // the meantime receives nothing.
                    if (listener != null) {
                        listener.onDiscoveryNotify(has);
                    }
                }
            }
        });

        checkDiscoveryTask.execute();
    }

    /**
     * An ArrayList, so the same listener added twice is also notified twice.
     */
    private ArrayList<SubscribeNotifyUpdateListener> _listeners = new ArrayList<SubscribeNotifyUpdateListener>();
    private PostTask _checkSubscribeNotifyTask;
    private int _subscribeNotifyNumber;

    @Override
    public void registerSubscribeNotifyUpdateListener(SubscribeNotifyUpdateListener listener) {
        _listeners.add(listener);
    }

    @Override
    public void unregisterSubscribeNotifyUpdateListener(SubscribeNotifyUpdateListener listener) {
        _listeners.remove(listener);
    }

    @Override
    public void checkSubscribeNotify() {
        Account account = AppInstances.getAccount();
        // At most one check runs at a time, and none runs while the account has no token.
        if(_checkSubscribeNotifyTask == null && !TextUtils.isEmpty(account.getToken())) {
            JSONObject postData = new JSONObject();
            ServerHelper.fillHeaderInfo(postData);
            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerHelper.urlWithSuffix("/index/check_update");
            _checkSubscribeNotifyTask = new PostTask(url, engine, postData, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // Cleared before the success test so that a failed request still lets the next
                    // check start.
                    _checkSubscribeNotifyTask = null;
                    if(task.m_result._succ) {
                        JSONObject data = task.m_result._data;
                        // optInt yields 0 when "cnt" is absent.
                        _subscribeNotifyNumber = data.optInt("cnt");
                        notifyListeners();
                    }
                }
            });

            _checkSubscribeNotifyTask.execute();
        }
    }

    @Override
    public void clearSubscribeNotify() {
        // The reset is local only; the server is not told.
        _subscribeNotifyNumber = 0;
        notifyListeners();
    }

    @Override
    public int getSubscribeNotifyNumber() {
        return _subscribeNotifyNumber;
    }

    private void notifyListeners() {
        for(SubscribeNotifyUpdateListener listener : _listeners) {
            listener.onSubscribeNotifyUpdate(_subscribeNotifyNumber);
        }
    }
}
