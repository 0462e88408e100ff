/*
 * Shows a short toast through the application instance, so callers need no Context of their own.
 */
package cn.galbelor.wread.background.utils;

import android.widget.Toast;

import cn.galbelor.wread.background.AppController;

public class ToastUtil {
    public static void showLENGTH_SHORT(String msg) {
        AppController.instance().showToast(msg, Toast.LENGTH_SHORT);
    }
}
