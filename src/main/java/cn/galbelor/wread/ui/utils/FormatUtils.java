/*
 * Static helpers that turn byte counts into a short megabyte string and timestamps into relative
 * Chinese labels or short dates.
 */
package cn.galbelor.wread.ui.utils;

import cn.cydevex.util.TimeUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FormatUtils
{

    /**
     * Divides by 1024 * 1024 and truncates rather than rounds: two decimals below 10 MB, one
     * decimal at 10 MB and above. For example, 5,000,000 bytes is 4.768 MB, which becomes 4.76M,
     * and 15,000,000 bytes is 14.305 MB, which becomes 14.3M.
     */
    public static String formatBytesToMB(int bytes) {
        float mBytes = ((float) bytes) / (1024 * 1024);
        if (mBytes < 10) {
            mBytes = (int) (100 * mBytes) / 100f;
        } else {
            mBytes = (int) (10 * mBytes) / 10f;
        }
        return mBytes + "M";
    }

    public static String formatRecommendDate(long mills) {
        long kDay = 24L * 3600 * 1000;
        long targetDay = TimeUtil.dayBeginningOf(mills);
        long currentDay = TimeUtil.dayBeginningOf(System.currentTimeMillis());
        String result;
        // The gap between the two dayBeginningOf values picks the label: under one day gives
        // today, under two gives yesterday, under three gives the day before yesterday, and
        // anything older gives a date string. A future timestamp gives a negative gap, so it also
        // counts as today.
        if (currentDay - targetDay < kDay) {
            result = "今天";
        } else if (currentDay - targetDay < 2 * kDay) {
            result = "昨天";
        } else if (currentDay - targetDay < 3 * kDay) {
            result = "前天";
        } else {
            result = TimeUtil.getDateStr(targetDay, "-");
        }
        return result;
    }

    public static String getDateTopicUpdate(long mills) {
        long curTime = System.currentTimeMillis();
        // A timestamp later than now is shown as just now instead of as a negative age.
        if (curTime < mills) {
            return "刚刚";
        }
        StringBuilder sb = new StringBuilder();
        long kHour = 3600 * 1000;
        Date date = new Date();
        date.setTime(mills);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(curTime);
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTimeInMillis(mills);
        int dateYear = calendar.get(Calendar.YEAR);
        int dateDay = calendar.get(Calendar.DAY_OF_YEAR);
        // Only the year and the day of the year are compared. An earlier year gives yy-MM-dd, an
        // earlier day in the same year gives MM-dd, and a time on the same calendar day gives
        // minutes or hours ago.
        if (dateYear < year) {
            DateFormat dateFormat = new SimpleDateFormat("yy-MM-dd");
            sb.append(dateFormat.format(date));
        } else if (dateDay < day) {
            DateFormat dateFormat = new SimpleDateFormat("MM-dd");
            sb.append(dateFormat.format(date));
        } else if (curTime - mills < kHour) {
            long result = (curTime - mills) / 1000 / 60;
            // Minutes are rounded down, with a floor of 1, so 30 seconds ago reads as 1 minute.
            // Hours are also rounded down, so 2.5 hours reads as 2.
            result = result == 0 ? 1 : result;
            sb.append(result).append("分钟前");
        } else {
            long result = (curTime - mills) / kHour;
            sb.append(result).append("小时前");
        }
        return sb.toString();
    }

}
