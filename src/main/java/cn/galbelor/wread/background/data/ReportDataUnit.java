/*
 * Plain holder for a report's URL, its detail text and the app version name.
 */
package cn.galbelor.wread.background.data;

public class ReportDataUnit {
	public String url;
	public String details;
	public String versionName;
}
