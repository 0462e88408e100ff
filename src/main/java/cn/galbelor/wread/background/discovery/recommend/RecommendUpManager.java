/*
 * Holds each recommendation's up state and count in memory, keyed by recommendation id, and tells
 * registered listeners when it changes. Every add replaces the stored entry and schedules one
 * notification on the handler's thread. Further adds made before that notification runs share it,
 * so listeners re-read current values through the getters rather than receiving them.
 */
package cn.galbelor.wread.background.discovery.recommend;

import android.os.Handler;

import java.util.HashMap;
import java.util.HashSet;

public class RecommendUpManager {


    public interface OnUpStateUpdateListener {
        void onUpStateUpdate();
    }

    public RecommendUpManager() {

    }

    private HashMap<Long, UpStateUnit> mList = new HashMap<Long, UpStateUnit>();

    private HashSet<OnUpStateUpdateListener> mListeners = new HashSet<OnUpStateUpdateListener>();

    /**
     * Built with no Looper argument, so it binds to the thread that creates the manager, where
     * notifications then run, and that thread needs a Looper.
     */
    private Handler mHandler = new Handler();
    private boolean mIsPostingNotify;

    public class UpStateUnit {
        boolean beUpped;
        int upCount;
    }

    // recommend_Id, upState
    public void add(long id, boolean beUpped, int upCount) {
        UpStateUnit unit = new UpStateUnit();
        unit.beUpped = beUpped;
        unit.upCount = upCount;

        mList.put(id, unit);

        postUpStateUpdateNotify();
    }

    public boolean getUpStateBy(long recommendId) {
        UpStateUnit unit = mList.get(recommendId);
        return null == unit ? false : unit.beUpped;
    }

    public int getUpCountBy(long recommendId) {
        UpStateUnit unit = mList.get(recommendId);
        return null == unit ? 0 : unit.upCount;
    }

    private void postUpStateUpdateNotify() {
        if (!mIsPostingNotify) {
            mIsPostingNotify = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared before notifying, so an add made inside a listener schedules a fresh
                    // notification instead of being dropped.
                    mIsPostingNotify = false;
                    for (OnUpStateUpdateListener listener : mListeners) {
                        listener.onUpStateUpdate();
                    }
                }
            });
        }
    }

    public void registerOnUpStateUpdateListener(OnUpStateUpdateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterOnUpStateUpdateListener(OnUpStateUpdateListener listener) {
        mListeners.remove(listener);
    }
}
