/*
 * Public-field data holder for one account's name, URL, user agent, interval and import flag.
 */
package cn.galbelor.wread.background.data;

public class ScreenShotAccountUnit {
    public String name;
    public String url;
    public String userAgent;
    public long interval;
    public int needImport;     //是否需要导入
}
