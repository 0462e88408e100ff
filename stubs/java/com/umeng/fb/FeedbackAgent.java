// Stand-in for the Umeng feedback SDK (com.umeng.fb), which is not rebuilt here: there is no
// feedback conversation to sync or show, so both calls only log.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
    private static final String TAG = "FeedbackAgent";

    public FeedbackAgent(Context context) {
    }

    public void sync() {
        Log.i(TAG, "sync");
    }

    public void startFeedbackActivity() {
        Log.i(TAG, "startFeedbackActivity: feedback is not available");
    }
}
