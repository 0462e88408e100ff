/*
 * Keeps the application context used for WeChat image sharing; context() returns null until init
 * has been called.
 */
package cn.galbelor.wread.background.utils;

import android.content.Context;

/**
 * 微信分享的上下文: 分享图片时没有 Activity, 使用这里保存的 Application.
 */
public class WeiXinHelper {
    private static Context sContext;

    public static void init(Context context) {
        // Only the application context is stored, so no Activity is held in the static field.
        sContext = context.getApplicationContext();
    }

    public static Context context() {
        return sContext;
    }
}
