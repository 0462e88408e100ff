/*
 * Acts as the process-wide Android Application: it records itself as a static instance, starts
 * push and request-error handling in every process, and registers the dynamic receiver only in the
 * main app process. It also lazily caches a device ID and a package channel. It runs the shared
 * startup work, either ahead of time through preloadBeforeEnterApp or on entry through
 * initWhenEnterApp, with a flag so the work is not repeated. On exit it starts a stats upload and
 * prunes old cached pictures. Most of the work is handed to singletons obtained from AppInstances.
 */
package cn.galbelor.wread.background;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.LogEx;
import cn.cydevex.util.StringUtil;
import cn.cydevex.util.Util;
import cn.cydevex.util.file.ClearFileTask;
import cn.zenrario.push.client.PushManager;
import cn.galbelor.wread.background.utils.RequestExceptionHandler;
import cn.galbelor.wread.background.utils.WeiXinHelper;

public class AppController extends Application implements IController {

    public final static String kDataCacheCharset = "GBK";
    /**
     * Picture cache lifetime: 3600 * 24 * 7 * 1000 = 604,800,000 ms, which is seven days and still
     * fits in int arithmetic before widening to long.
     */
    private static final long kPicCacheTimeMills = 3600 * 24 * 7 * 1000;

    private static AppController sInstance;
    /**
     * Set by preloadBeforeEnterApp and consumed by initWhenEnterApp, so a preload counts for
     * exactly one later entry.
     */
    private boolean _preloaded;

    private String m_device_id;
    private static final String kCommonPreference = "common";
    private static final String kSaveKeyDeviceID = "device_id";
    private String _packageChannel;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else because AppInstances getters reach the context through
        // instance(), and the init calls below may use them.
        sInstance=this;
        //  开启系统推送
        PushManager.init(this, getPackageName(), Util.getAppVersionName(this));

        // onCreate runs once in each process of the app, so receiver registration is limited to
        // the main process.
        if (AndroidPlatformUtil.isCurrentApplicationProcess(this)) {
            AppInstances.getDynamicReceiver().register(this);
        }

        RequestExceptionHandler.init(this);

        WeiXinHelper.init(this);
    }

    public static AppController instance() {
        return sInstance;
    }

    /**
     * Looks first in memory, then in the common preferences, and only generates a new ID when
     * neither gives a usable one.
     */
    public String deviceID() {
        if (!StringUtil.empty(m_device_id)) {
            return m_device_id;
        }

        SharedPreferences pf = AppInstances.getCommonPreference();
        m_device_id = pf.getString(kSaveKeyDeviceID, null);
        // A stored value shorter than 8 characters, for example "abc123", is rejected and replaced
        // by a freshly generated ID.
        if (!StringUtil.empty(m_device_id) && m_device_id.length() >= 8) {
            return m_device_id;
        }

        m_device_id = AndroidPlatformUtil.getDeviceID(this);
        SharedPreferences.Editor editor = pf.edit();
        editor.putString(kSaveKeyDeviceID, m_device_id);
        // commit writes synchronously, so the new ID is on disk before it is returned.
        editor.commit();
        return m_device_id;
    }

    public void showToast(String msg, int length) {
        LogEx.i("toast: " + msg);
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(this, msg, length).show();
        }
    }

    /**
     * Missing meta-data makes the lookup throw, for example a NullPointerException from metaData;
     * it is logged and "none" is used instead. Since "none" is non-null, the fallback is cached as
     * well and the lookup is not retried.
     */
    public String packageChannel() {
        if (_packageChannel != null) {
            return _packageChannel;
        }

        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            _packageChannel = applicationInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            LogEx.e(e.toString());
        }
        if (_packageChannel == null) {
            _packageChannel = "none";
        }
        LogEx.i("_packageChannel: " + _packageChannel);
        return _packageChannel;
    }

    private void doInit() {
        AppInstances.getOnlineConfig().update();
        AppInstances.getPushBinder().init();
        AppInstances.getAccount().updateAccountData();

        AppInstances.getSubscribedAccountManager().update();
        // Called only so the cache manager's constructor runs; the return value is ignored.
        AppInstances.getSubscribedArticleCacheManager();
        AppInstances.getUpLoadUserInfoManager(getApplicationContext()).reportInfo();

        //  更新在线资源文件
        AppInstances.getOnlineResourceManager().tryDownloadResource();
    }

    @Override
    public void preloadBeforeEnterApp() {
        doInit();
        _preloaded = true;
    }

    @Override
    public void initWhenEnterApp() {
        // Preload then enter runs doInit once. A second entry without a new preload finds the flag
        // cleared and runs doInit again.
        if (!_preloaded) {
            doInit();
        }
        _preloaded = false;
    }

    @Override
    public void clearWhenExitApp() {
        //  尝试上传统计信息
        AppInstances.getStatReporter().tryReport();
        //  清理过期图片
        new ClearFileTask(AppInstances.getPathManager().pictureDir(), kPicCacheTimeMills).execute();
    }

    private SharedPreferences commonPreference;

    /**
     * Opens the same "common" preference file name as AppInstances.getCommonPreference and keeps
     * its own cached reference.
     */
    public SharedPreferences getCommonPreference() {
        if (commonPreference == null) {
            commonPreference = getSharedPreferences(kCommonPreference, MODE_PRIVATE);
        }
        return commonPreference;
    }
}
