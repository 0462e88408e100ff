package cn.cydevex.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Calendar;

public class Util {

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogEx.e(e.toString());
            return "";
        }
    }

    //当前是否在23点到次日8点之间
    public static boolean currentTimeIs23_08() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= 23 || hour < 8;
    }
}
