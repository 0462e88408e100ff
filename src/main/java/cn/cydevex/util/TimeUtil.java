/*
 * Date and time helpers built on android.text.format.Time, Calendar and SimpleDateFormat, mostly
 * in the device's default time zone. They compute the year, month and day difference between two
 * timestamps, the local midnight and the milliseconds elapsed in a day. They also format
 * timestamps as plain dates, relative minutes-ago or hours-ago labels, chat timeline labels,
 * fixed-date holiday names and full date-times. The only shared state is the default time zone,
 * read once when the class loads.
 */
package cn.cydevex.util;

import android.text.format.Time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {
    private static final long kDayMillis = 86400000L;
    /**
     * Read once at class load. dayBeginningOf and millisOfDay use only its raw offset, with no
     * daylight-saving adjustment.
     */
    public static final TimeZone sDefaultTimeZone = TimeZone.getDefault();

    public static class DateInterval {
        public int _day;
        public int _month;
        public int _year;
    }

    /** 比较2个时间戳相差多少天月年 */
    public static DateInterval dateIntervalBetween(long start, long end) {
        DateInterval interval ;
        if(start > end) {
            // Swapping the arguments gives the same result whichever order they arrive in.
            interval = dateIntervalBetween(end, start);
        } else {
            interval = new DateInterval();

            Time startTime = new Time();
            startTime.set(start);

            Time endTime = new Time();
            endTime.set(end);

            // When the end day of the month is smaller, days are borrowed from the month before
            // end. For example, start on the 20th of January and end on the 10th of March in a
            // non-leap year: February has 28 days, 28-20 = 8, so _day is 18 and the month
            // difference drops from 2 to 1.
            if(endTime.monthDay >= startTime.monthDay) {
                interval._day = endTime.monthDay - startTime.monthDay;
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(end);
                int monthDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

                // Skipped when end falls on the last day of its month. _day then stays 0 and no
                // month is borrowed.
                if(endTime.monthDay < monthDay) {
                    cal.add(Calendar.MONTH, -1);
                    int lastMonthDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    int day = lastMonthDay - startTime.monthDay;
                    interval._day = (day > 0 ? endTime.monthDay + day : endTime.monthDay);
                    // Time months are zero-based, so in January this reaches -1. The wrap below
                    // absorbs the negative difference.
                    endTime.month -= 1;
                }
            }

            interval._month = endTime.month - startTime.month;
            interval._year = endTime.year - startTime.year;

            // Borrows a year when the end month comes before the start month. For example, start
            // in November (10) and end in February (1) give 1-10 = -9, which becomes 3 months with
            // one year less.
            if(interval._month < 0) {
                interval._month += 12;
                interval._year -= 1;
            }
        }
        return interval;
    }

    /** 获取t所在的天的零时刻 */
    public static long dayBeginningOf(long t) {
        int rawOffset = sDefaultTimeZone.getRawOffset();
        // Shifts into local time by the raw offset, floors to a whole day, then shifts back. At
        // UTC+8 (28800000), t = 57600000 gives (86400000/86400000)*86400000 - 28800000 = 57600000,
        // which is local midnight.
        return ((t + rawOffset) / kDayMillis) * kDayMillis - rawOffset;
    }

    /**
     * 获取t在当天已经经过的毫秒数
     */
    public static int millisOfDay(long t) {
        int rawOffset = sDefaultTimeZone.getRawOffset();
        // The nested modulo keeps the result in 0 to kDayMillis-1 even for negative t or offsets.
        // At UTC+8, t = 0 gives 28800000, which is 08:00 local.
        return (int)(((((t % kDayMillis) + rawOffset) % kDayMillis) + kDayMillis) % kDayMillis);
    }

    /** 是否是同一天 */
    public static boolean isSameDay(long t1, long t2){
        // Same day means the same raw-offset local midnight.
        return (dayBeginningOf(t1) == dayBeginningOf(t2));
    }

    /**
     * 指定时间的日期字符串
     * @return yyyy+splitStr+M+splitStr+d
     */
    public static String getDateStr(long mills, String splitStr){
        StringBuilder sb = new StringBuilder();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mills);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1. Month and day are not zero-padded.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        sb.append(year).append(splitStr).append(month).append(splitStr).append(day);
        return sb.toString();
    }

    /**
     * 获取日期显示的字符串<br>
     *	time晚于now:"刚刚"<br>
     *	同一天且now-time<1小时:"xx分钟前"<br>
     *	同一天且now-time>=1小时:"xx小时前"<br>
     *	同年更早的日期:"MM-dd HH:mm"<br>
     *	更早的年份:"yy-MM-dd HH:mm"<br>
     * @param mills 时间戳
     */
    public static String getDateXCFormat(long mills){
        String ret = "刚刚";
        long curTime = System.currentTimeMillis();
        // A future timestamp returns the initial text unchanged.
        if(curTime < mills){
            return ret;
        }

        StringBuilder sb = new StringBuilder();
        long oneHourMillis = 60 * 60 * 1000;

        Date date=new Date();
        date.setTime(mills);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(curTime);
        int curYear = calendar.get(Calendar.YEAR);
        int curDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTimeInMillis(mills);
        int year = calendar.get(Calendar.YEAR);
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        // Years are compared first, so the day-of-year test only decides within the current year.
        if(year < curYear){
            DateFormat format1 = new SimpleDateFormat("yy-MM-dd HH:mm");
            sb.append(format1.format(date));
        }else if(dayOfYear < curDayOfYear){
            DateFormat format1 = new SimpleDateFormat("MM-dd HH:mm");
            sb.append(format1.format(date));
        }else{
            // Same day and under an hour shows whole minutes, rounded down but never below 1. For
            // example, 150 seconds gives 2.
            if(curTime - mills < oneHourMillis){
                long disMinute = (curTime - mills) / 1000 / 60;
                if(disMinute == 0){
                    disMinute = 1;
                }

                sb.append(disMinute).append("分钟前");
            }else{
                // Whole hours, rounded down, so 2.9 hours shows 2.
                long disHour = (curTime - mills) / oneHourMillis;
                sb.append(disHour).append("小时前");
            }
        }

        ret = sb.toString();
        return ret;
    }

    //旧版调用名，同getDateXCFormat
    public static String getDataWreadFormat(long mills){ return getDateXCFormat(mills); }
    
    /**
     * Uses the same year and day tiers as getDateXCFormat, but any timestamp not earlier than
     * today, future ones included, shows only HH:mm.
     */
    public static String getChatTimeLineFormat(long mills)
    {
    	String ret;
    	long curTime = System.currentTimeMillis();
    	
    	StringBuilder sb = new StringBuilder();
    	
    	Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(curTime);
        int curYear = calendar.get(Calendar.YEAR);
        int curDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        
        Date date=new Date();
        date.setTime(mills);
        
        calendar.setTimeInMillis(mills);
        int year = calendar.get(Calendar.YEAR);
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        
        if(year < curYear){
            DateFormat format1 = new SimpleDateFormat("yy-MM-dd HH:mm");
            sb.append(format1.format(date));
        }else if(dayOfYear < curDayOfYear){
            DateFormat format1 = new SimpleDateFormat("MM-dd HH:mm");
            sb.append(format1.format(date));
        }else{
            DateFormat format1 = new SimpleDateFormat("HH:mm");
            sb.append(format1.format(date));
        }
        
        ret = sb.toString();
        return ret;
    }

    /**
     * 获取日期和其对应的节日字符串
     */
    public static String getDateAndHolidayStr(long t){

        StringBuilder sb = new StringBuilder();
        long curTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(curTime);
        int curYear = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(t);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // The year prefix appears only when t lies outside the current year.
        if(curYear != year){
            sb.append(year).append("年");
        }

        // Fixed-date holidays replace the month-and-day text, and any other date shows as month
        // and day.
        if(day == 1 && month == 1){
            sb.append("元旦");
        }else if(day == 1 && month == 5){
            sb.append("劳动节");
        }else if(day == 1 && month == 6){
            sb.append("儿童节");
        }else if(day == 1 && month == 10){
            sb.append("国庆节");
        }else if(day == 25 && month == 12){
            sb.append("圣诞节");
        }else{
            sb.append(month).append("月").append(day).append("日");
        }

        return sb.toString();
    }

    /**
     * 指定时间的日期时间字符串
     * @return yy-MM-dd HH:mm:ss
     */
    public static String getDateTimeStr(long mills){
        // A new SimpleDateFormat is built on each call, using the default time zone and locale.
        DateFormat format= new SimpleDateFormat("yy-MM-dd HH:mm:ss");//获取日期时间
        Date ceateTime=new Date();
        ceateTime.setTime(mills);
        String dateCreateTime=format.format(ceateTime);
        return dateCreateTime;
    }

    /**
     * 用format解析timeString得到对应的毫秒数
     * @return 参数为空或解析错误时返回0,否则返回时间的毫秒数。
     */
    public static long getTimeMillis(SimpleDateFormat format,String timeString) {
        long result = 0;
        if (format!=null && timeString!=null) {
            try {
                // parse throws ParseException on text it cannot read. The exception is logged as a
                // warning and 0 is returned.
                result = format.parse(timeString).getTime();
            } catch (Exception e) {
                LogEx.w(e.toString());
            }
        }
        return result;
    }
}
