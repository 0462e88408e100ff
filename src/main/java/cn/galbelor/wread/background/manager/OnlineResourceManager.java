/*
 * Downloads the day and night JavaScript files listed in the online config into the app data
 * directory when they are not already there. The object registers itself for config updates when
 * constructed, so every config change reruns the check. Each file is stored under its md5 name: a
 * changed md5 gives a new path and a new download, while an unchanged one finds the file and is
 * skipped. Downloads run in the background and no completion listener is attached.
 */
package cn.galbelor.wread.background.manager;

import cn.cydevex.netlib.DownloadTask;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.OnlineConfig;

import java.io.File;

import org.json.JSONObject;

/**
 * 负责下载在线配置中所有的在线资源
 */
public class OnlineResourceManager implements OnlineConfig.OnlineConfigUpdateListener{
    public OnlineResourceManager() {
        // Registration happens in the constructor, so creating the object is all it takes to wire
        // it to config updates.
        AppInstances.getOnlineConfig().registerOnlineConfigUpdateListener(this);
    }

    @Override
    public void onOnlineConfigUpdate() {
        tryDownloadResource();
    }

    public void tryDownloadResource() {
        tryDownloadNightResource();
        tryDownloadDayResource();
    }

    /**
     * 检查夜间模式的js文件是否已下载，如果没有，后台进行下载
     */
    private void tryDownloadNightResource() {
        String nightJsPath = getNightJsCachePath();
        String nightJsUrl = getNightJsUrl();
        if(nightJsPath != null && nightJsUrl != null) {
            File jsFile = new File(nightJsPath);
            // Existence is the only check; the content is not compared against the md5.
            if(!jsFile.exists()) {
                // A null listener is passed, so success or failure of the download is not observed
                // here.
                new DownloadTask(nightJsUrl, AppInstances.getHttpEngine(), nightJsPath, null).execute();
            }
        }
    }

    /**
     * 检查白天模式的js文件是否已下载，如果没有，后台进行下载
     */
    private void tryDownloadDayResource() {
        String dayJsPath = getDayJsCachePath();
        String dayJsUrl = getDayJsUrl();
        if(dayJsPath != null && dayJsUrl != null) {
            File jsFile = new File(dayJsPath);
            if(!jsFile.exists()) {
                LogEx.i("dayJsUrl: " + dayJsUrl);
                new DownloadTask(dayJsUrl, AppInstances.getHttpEngine(), dayJsPath, null).execute();
            }
        }
    }

    public String getDayJsCachePath() {
        JSONObject res = AppInstances.getOnlineConfig().resource().optJSONObject("weixin_android.js");
        if (res != null) {
            String md5 = res.optString("md5");
            if (md5 != null) {
               // For an md5 of "abc" the path is dataDir() + "abc.js"; the getter is public so
               // other code can locate the cached file.
               return AppInstances.getPathManager().dataDir() + md5 + ".js";
            }
        }
        return null;
    }

    public String getNightJsCachePath() {
        JSONObject res = AppInstances.getOnlineConfig().resource().optJSONObject("weixin_night_android.js");
        if (res != null) {
            String md5 = res.optString("md5");
            if (md5 != null) {
                return AppInstances.getPathManager().dataDir() + md5 + ".js";
            }
        }
        return null;
    }

    private String getDayJsUrl() {
        JSONObject r = AppInstances.getOnlineConfig().resource().optJSONObject("weixin_android.js");
        // Null only when the resource entry itself is absent from the config.
        return (r == null ? null : r.optString("url"));
    }

    private String getNightJsUrl() {
        JSONObject r = AppInstances.getOnlineConfig().resource().optJSONObject("weixin_night_android.js");
        return (r == null ? null : r.optString("url"));
    }
}
