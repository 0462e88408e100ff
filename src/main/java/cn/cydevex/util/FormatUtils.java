/*
 * Formats a byte count as megabytes with an M suffix, truncating to two decimals below 10 and to
 * one decimal otherwise.
 */
package cn.cydevex.util;

public class FormatUtils {
	public static String formatBytesToMB(int bytes) {
		String info = "";
		float M = 1024 * 1024;
		float mbytes = bytes / M;
		if (mbytes < 10) {
			mbytes *= 100;
			mbytes = (int) mbytes;
			mbytes /= 100;
		} else {
			mbytes *= 10;
			mbytes = (int) mbytes;
			mbytes /= 10;
		}
		info += mbytes;
		info += "M";
		return info;
	}
}
