/*
 * Opens the shared web view screen with the disclaimer title and a fixed page address.
 */
package cn.galbelor.wread.ui.my;

import android.content.Context;
import android.content.Intent;

import cn.galbelor.wread.ui.common.WebViewActivity;

/**
 * 免责声明: 固定地址的网页界面。
 */
public class ActivityDisclaimer extends WebViewActivity {

    public static void open(Context context) {
        Intent intent = new Intent(context, ActivityDisclaimer.class);
        // The title and the address travel as intent extras, under keys inherited from
        // WebViewActivity.
        intent.putExtra(kKeyTitle, "免责声明");
        intent.putExtra(kKeyUrl, "http://app.example/help/disclaimer.html");
        context.startActivity(intent);
    }

}
