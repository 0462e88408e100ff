// Stand-in for the Umeng update SDK (com.umeng.update), which is not rebuilt here: it finds no
// update. The app's own update check (/setting/check_android_update) is separate.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
    public static void update(Context context) {
        Log.i("UmengUpdateAgent", "update: no update");
    }
}
