/*
 * Keeps two cached script files, a day one and a night one, in step with the online config, and
 * reads two on/off flags from it. The constructor registers for config updates, and each update
 * checks the night entry and then the day entry. For each entry, the resource config gives an md5
 * and a url. The md5 names the cache file. Working out the path deletes a cached file whose
 * content no longer matches that md5, so the existence check that follows starts a download.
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
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * 处理线上js更新
 */
public class JSConfigManager implements OnlineConfig.OnlineConfigUpdateListener{

    /**
     * Registering here means creating one instance is enough to hear every later config update.
     */
    public JSConfigManager(){
        AppInstances.getOnlineConfig().registerOnlineConfigUpdateListener(this);
    }

    @Override
    public void onOnlineConfigUpdate() {
        tryDownloadNightResource();
        tryDownloadDayResource();
    }

    /**
     * The path is fetched first because that call also runs the digest check, so a stale file is
     * already gone when exists() is asked. A download starts only when both path and url are
     * present and no file with that name is on disk; otherwise it only logs.
     */
    private void tryDownloadNightResource(){
        String fileName = getNightJsCachePath();
        String url = getNightJsUrl();

        if(fileName != null && url != null){
            File file = new File(fileName);
            if(!file.exists()){
                DownloadTask task = new DownloadTask(url, AppInstances.getHttpEngine(), fileName, null);
                task.execute();
                return;
            }
        }

        LogEx.v("不下载白天模式文件");
    }

    private void tryDownloadDayResource(){
        String fileName = getDayJsCachePath();
        String url = getDayJsUrl();

        if(fileName != null && url != null){
            File file = new File(fileName);
            if(!file.exists()){
                DownloadTask task = new DownloadTask(url, AppInstances.getHttpEngine(), fileName, null);
                task.execute();
                return;
            }
        }

        LogEx.v("不下载夜间模式文件");
    }

    /**
     * The file name is the expected md5 plus .js in the data directory. For example, an md5 of abc
     * gives dataDir() + "abc.js". A new md5 from the server therefore points at a new name and
     * forces a fresh download.
     */
    public String getDayJsCachePath(){
        String filePath = null;

        JSONObject cfg = AppInstances.getOnlineConfig().resource().optJSONObject("weixin_android.js");
        if(cfg != null){
            String md5 = cfg.optString("md5");
            if(md5 != null){
                filePath = AppInstances.getPathManager().dataDir() + md5 + ".js";
                removeIfDigestMismatch(new File(filePath), md5);
            }
        }

        return filePath;
    }

    public String getNightJsCachePath(){
        String filePath = null;

        JSONObject cfg = AppInstances.getOnlineConfig().resource().optJSONObject("weixin_night_android.js");
        if(cfg != null){
            String md5 = cfg.optString("md5");
            if(md5 != null){
                filePath = AppInstances.getPathManager().dataDir() + md5 + ".js";
                removeIfDigestMismatch(new File(filePath), md5);
            }
        }

        return filePath;
    }

    /**
     * Hashes the whole file in 8 KB chunks and compares the hex form with md5, ignoring case.
     * Masking with 0xff keeps negative bytes to two digits: byte -1 gives "ff" and byte 10 gives
     * "0a", so the 16-byte digest becomes 32 characters. A missing file is left alone. A mismatch
     * or a read error deletes the file. If MD5 is unavailable, the error is logged and the file is
     * kept.
     */
    private static void removeIfDigestMismatch(File file, String md5){
        if(!file.exists()){
            return;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while((len = in.read(buffer)) != -1){
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for(byte b : digest.digest()){
                hex.append(String.format("%02x", b & 0xff));
            }
            if(!hex.toString().equalsIgnoreCase(md5)){
                // The stream is closed and cleared before the delete, so the finally block does
                // not close it a second time.
                in.close();
                in = null;
                file.delete();
            }
        } catch (NoSuchAlgorithmException e) {
            LogEx.e(e.toString());
        } catch (IOException e) {
            try {
                if(in != null){
                    in.close();
                    in = null;
                }
            } catch (IOException ignored) {
            }
            file.delete();
        } finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private String getDayJsUrl(){
        String url = null;

        JSONObject cfg = AppInstances.getOnlineConfig().resource().optJSONObject("weixin_android.js");
        if(cfg != null){
            url = cfg.optString("url");
        }

        return url;
    }

    private String getNightJsUrl(){
        String url = null;

        JSONObject cfg = AppInstances.getOnlineConfig().resource().optJSONObject("weixin_night_android.js");
        if(cfg != null){
            url = cfg.optString("url");
        }

        return url;
    }

    /**
     * optInt gives 0 for a missing or non-numeric key, so only an exact 1 disables the cache; a
     * value of 2 does not.
     */
    public boolean disableCache(){
        int disable = AppInstances.getOnlineConfig().config().optInt("article_use_cache_disable");
        return disable == 1;
    }

    public boolean disableInjection(){

        int disable =  AppInstances.getOnlineConfig().config().optInt("article_js_injection_disable");
        return disable == 1;
    }
}
