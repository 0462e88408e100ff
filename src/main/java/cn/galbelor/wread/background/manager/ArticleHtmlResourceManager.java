/*
 * Keeps a local copy of the content script named by the online config's "android_content.js" entry
 * (its "url" and "md5") in the data directory, and hands out its path. Construction and each
 * config update both run tryDownloadResource. That method deletes a cached copy whose MD5 no
 * longer matches the config and starts a download when no copy is present. getContentJsPath
 * returns the cached file only if it exists and its digest matches; otherwise it returns the name
 * "content.js".
 */
package cn.galbelor.wread.background.manager;

import cn.cydevex.netlib.DownloadTask;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.OnlineConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

public class ArticleHtmlResourceManager implements OnlineConfig.OnlineConfigUpdateListener {

    /**
     * Registers before the first check, so later config changes also trigger a download. The
     * immediate call covers the config that is already loaded.
     */
    public ArticleHtmlResourceManager(){
        AppInstances.getOnlineConfig().registerOnlineConfigUpdateListener(this);
        tryDownloadResource();
    }

    @Override
    public void onOnlineConfigUpdate() {
        tryDownloadResource();
    }

    public String getContentJsPath(){
        String path = getContentJsCachePath();

        // A file whose digest differs falls back to "content.js". So does a config without an md5.
        if (path != null && (new File(path)).exists() && matchesMd5(new File(path), getContentJsMd5())){
            LogEx.i("path: " + path);
        } else {
            path = "content.js";
        }
        return path;
    }

    private String getContentJsCachePath(){
        JSONObject contentJsData = AppInstances.getOnlineConfig().config().optJSONObject("android_content.js");
        if (contentJsData == null) return null;

        String path = null;
        String md5 = contentJsData.optString("md5", null);
        if (md5 != null){
            // The file is named after its expected digest, so a new md5 in the config gives a new
            // path.
            path = AppInstances.getPathManager().dataDir() + md5 + ".js";
        }

        return path;
    }
    
    private String getContentJsUrl(){
        JSONObject contentJsData = AppInstances.getOnlineConfig().config().optJSONObject("android_content.js");
        if (contentJsData == null) return null;

        return contentJsData.optString("url", null);
    }

    private String getContentJsMd5(){
        JSONObject contentJsData = AppInstances.getOnlineConfig().config().optJSONObject("android_content.js");
        if (contentJsData == null) return null;

        // Unlike the cache-path lookup, this returns an empty string when "md5" is absent, and
        // matchesMd5 treats that as a mismatch.
        return contentJsData.optString("md5");
    }

    private static boolean matchesMd5(File file, String md5){
        if (md5 == null || md5.length() == 0) return false;
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1){
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()){
                // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff".
                // The result is 32 lowercase hex digits, and the comparison ignores case.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString().equalsIgnoreCase(md5);
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void tryDownloadResource(){
        String contentJsCachePath = getContentJsCachePath();
        String contentJsUrl = getContentJsUrl();
        LogEx.i("contentJsCachePath: " + contentJsCachePath + ", contentJsUrl: " + contentJsUrl);
        if (contentJsCachePath != null && contentJsUrl != null){
            File contentJsFileInCache = new File(contentJsCachePath);
            // A copy whose digest is wrong is removed, so the existence check below starts a fresh
            // download to the same path.
            if (contentJsFileInCache.exists() && !matchesMd5(contentJsFileInCache, getContentJsMd5())){
                contentJsFileInCache.delete();
            }
            if (!contentJsFileInCache.exists()){
                DownloadTask task = new DownloadTask(contentJsUrl, AppInstances.getHttpEngine(), contentJsCachePath, null);
                task.execute();
            }
        }
    }
}
