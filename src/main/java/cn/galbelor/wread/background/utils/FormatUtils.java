/*
 * Turns byte counts and second counts into display strings. Sizes are in megabytes, truncated
 * rather than rounded. Durations use colons or Chinese unit characters.
 */
package cn.galbelor.wread.background.utils;

/**
 * 字符串格式化工具类
 */
public class FormatUtils {

    public static String formatBytesToMB(int bytes) {
        float mBytes;
        // 1048576 is 1024*1024. Example: 5,000,000 bytes gives 4.768…, which becomes 476 after
        // scaling, then "4.76M".
        mBytes = bytes / 1048576.0F;
        if (mBytes < 10) {
            mBytes = (int) (mBytes * 100.0f) / 100.0f;
        } else {
            mBytes = (int) (mBytes * 10.0f) / 10.0f;
        }
        return mBytes + "M";
    }

    /**
     * @param duration 秒数
     * @return 格式后的时间
     */
    public static String formatDuration(int duration) {
        String rlt;
        if (duration < 3600) {
            // Example: 3725 seconds gives 1:02:05, while 125 seconds gives 02:05.
            rlt = String.format("%02d:%02d", duration / 60, duration % 60);
        } else {
            rlt = String.format("%d:%02d:%02d", duration / 3600, duration % 3600 / 60, duration % 60);
        }

        return rlt;
    }

    /**
     * 将时间格式化为“x小时x分x秒”的格式
     */
    public static String formatPlayHistoryTime(int duration) {
        String rlt;
        if (duration < 3600) {
            rlt = String.format("%02d分%02d秒", duration / 60, duration % 60);
        } else {
            rlt = String.format("%d小时%02d分%02d秒", duration / 3600, duration % 3600 / 60, duration % 60);
        }

        return rlt;
    }
}
