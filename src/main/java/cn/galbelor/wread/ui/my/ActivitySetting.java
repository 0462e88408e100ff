/*
 * Settings screen covering logout, the version and update check, the article-update notification
 * switch, cache size and clearing, and two help pages. On creation a background thread measures
 * the picture directory and posts the formatted size back to the main thread. That size is also
 * saved in shared preferences, so the next visit can show it before measuring again. Update
 * checking uses a shared CheckUpdateManager whose callbacks fill in the update flag, details and
 * download URL. Confirming the update starts a DownloadTask whose progress and finish callbacks
 * post messages to mHandler, which drives a status-bar notification and then opens the downloaded
 * APK for installation.
 */
package cn.galbelor.wread.ui.my;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.cydevex.netlib.DownloadTask;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.Util;
import cn.cydevex.util.file.ClearFileTask;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.Account;
import cn.galbelor.wread.background.data.ReportDataUnit;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.manager.CheckUpdateManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.db.SimpleTable;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.common.WebViewActivity;
import cn.galbelor.wread.ui.utils.FormatUtils;
import cn.galbelor.wread.ui.widget.NavigationBar;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * The activity is its own listener for clicks, update-state changes, update-check results,
 * download progress and download completion, so each callback reads and writes the fields below
 * directly.
 */
public class ActivitySetting extends ActivityBase implements View.OnClickListener, CheckUpdateManager.OnUpdateStateChangeListener, CheckUpdateManager.OnCheckUpdateListener, DownloadTask.ProgressListener, HttpTask.Listener {

    /**
     * Compared only in onActivityResult, where a RESULT_OK reply with this code rebuilds the views
     * through initViews.
     */
    private final int LOGINED_REQUEST_CODE = 24;

    private NavigationBar navBar;
    private Button bnLogout;
    private RelativeLayout relaCheckUpdate;
    private TextView tvVersion;
    private ImageView ivNew;
    private TextView tvGiveALike;

    private Account account;
    private View vArticleUpdateNotifySwitch;

    /**
     * Held from initData onward; this activity's listeners are registered with it in
     * registerListeners and removed in onDestroy.
     */
    private CheckUpdateManager checkUpdate_manager;
    /**
     * Set only when a check succeeds and reports an update; the update dialog reads its
     * versionName and details.
     */
    private ReportDataUnit _reportDataUnit;
    /**
     * Non-null exactly while a download started by confirmUpdate is running; onTaskFinish clears
     * it, and onClick uses it to block a second download.
     */
    private DownloadTask _downloadTask;
    /**
     * Copied from the last onCheckUpdateFinish, whether or not the check itself succeeded.
     */
    private boolean _canUpdate;
    private String downloadUrl = null;                            // 升级下载地址





    private RelativeLayout rlClearCache;
    private TextView tvCacheSize;
    /**
     * Null means no size is known yet, and initViews then shows a placeholder instead of a number.
     */
    private String mStrCacheSize = null;
    private String mStrCachePath;
    private AppAttriManager appAttriManager;
    private NotificationManager notifiManager;

    /**
     * Built once in initViews and mutated by every progress message, so the notification always
     * shows the latest text and bar.
     */
    private RemoteViews contentView;
    /**
     * Created lazily by the first progress message, then reused and finally rebuilt when the
     * download completes.
     */
    private Notification notification;

    private static final String KEY_CACHE_SIZE = "key_cache_size";



    /**
     * True while the background measurement runs; the clear-cache confirmation refuses to start a
     * clear during that window so the two don't overlap.
     */
    private boolean mIsCalculatingCacheSize  =false;


    /**
     * Started for a result so the caller learns when this screen returns.
     */
    public static void open(Activity activity, int kRequestCode) {
        Intent intent = new Intent(activity, ActivitySetting.class);
        activity.startActivityForResult(intent, kRequestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The worker reads mStrCachePath, so that field must already have been set by initData
        // before this call.
        calculateCacheSize();

    }

    private void calculateCacheSize() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                mIsCalculatingCacheSize = true;
                // If measuring throws, mStrCacheSize keeps its earlier value (the cached string or
                // null), and the UI step below still runs and resets the flag.
                try {
                    long size = FileEx.getFileSize(new File(
                            mStrCachePath));
                    mStrCacheSize = Formatter.formatFileSize(ActivitySetting.this, size);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // View updates, the preference write and clearing the flag are posted to mHandler
                // so they run on the thread that owns the views.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        saveCacheSize();
                        // tvCacheSize is only assigned in getViews, so the check covers a result
                        // that arrives before the views exist.
                        if (tvCacheSize != null) {
                            tvCacheSize.setText("当前缓存:" + mStrCacheSize);
                        }
                        mIsCalculatingCacheSize = false;
                    }
                });
            }
        }).start();
    }



    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting;
    }

    @Override
    protected boolean initData() {
        account = AppInstances.getAccount();
        appAttriManager = AppInstances.getAppAttriManager();
        checkUpdate_manager = AppInstances.getsCheckUpdateManager();
        // Starts the update check; its result reaches onCheckUpdateFinish once the listener from
        // registerListeners is in place.
        checkUpdate_manager.execute();
        notifiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // mStrCacheSize is still null here, so it is the default: on first use nothing is stored
        // and the field stays null.
        mStrCacheSize = AppInstances.getCommonPreference().getString(KEY_CACHE_SIZE, mStrCacheSize);
        // This directory is the one both measured and cleared; nothing else counts toward the
        // shown cache size.
        mStrCachePath =  AppInstances.getPathManager().pictureDir();

        return true;
    }

    private void saveCacheSize(){
        // commit writes synchronously, so the value is on disk before the next line runs.
        AppInstances.getCommonPreference().edit().putString(KEY_CACHE_SIZE, mStrCacheSize).commit();
    }


    @Override
    protected void getViews() {
        navBar = (NavigationBar) findViewById(R.id.navBar);
        bnLogout = (Button) findViewById(R.id.bnLogout);
        relaCheckUpdate = (RelativeLayout) findViewById(R.id.relaCheckUpdate);
        tvVersion = (TextView) findViewById(R.id.tvVersion);
        ivNew = (ImageView) findViewById(R.id.ivNew);
        vArticleUpdateNotifySwitch = findViewById(R.id.vArticleUpdateNotifySwitch);
        tvGiveALike = (TextView) findViewById(R.id.tvGiveALike);
        rlClearCache = (RelativeLayout) findViewById(R.id.rlClearCache);
        tvCacheSize = (TextView) findViewById(R.id.tvCacheSize);
    }

    @Override
    protected void initViews() {
        // A guest account has nothing to log out of, so the button is hidden; onActivityResult
        // calls this again, which can show it after a login.
        if (account.isGuest())
            bnLogout.setVisibility(View.GONE);
        else
            bnLogout.setVisibility(View.VISIBLE);

        tvVersion.setText(Util.getAppVersionName(AppController.instance()));

        // 升级提示
        contentView = new RemoteViews(AppController.instance().getPackageName(), R.layout.notify_update);

        if (appAttriManager.isArticleUpdateNotifyEnable()) {
            vArticleUpdateNotifySwitch.setSelected(true);
        }

        // Shows the cached size at once when one was saved, otherwise a calculating message until
        // the background result arrives.
        if (mStrCacheSize == null) {
            tvCacheSize.setText("正在计算...");
        } else {
            tvCacheSize.setText("当前缓存:" + mStrCacheSize);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMAnalyticsHelper.reportEvent(this, "setting", "页面进入事件");
    }

    @Override
    protected void registerListeners() {
        navBar.getLeftView().setOnClickListener(this);

        bnLogout.setOnClickListener(this);
        relaCheckUpdate.setOnClickListener(this);
        findViewById(R.id.tvPrivacy).setOnClickListener(this);
        checkUpdate_manager.registerOnUpdateStateChangeListener(this);
        checkUpdate_manager.notifyUpdateState();
        checkUpdate_manager.registerOnCheckUpdateListener(this);
        vArticleUpdateNotifySwitch.setOnClickListener(this);
        tvGiveALike.setOnClickListener(this);
        rlClearCache.setOnClickListener(this);
        findViewById(R.id.tvRelief).setOnClickListener(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
        // The mode argument is not used; the manager is asked for the current skin instead.
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
            vArticleUpdateNotifySwitch.setBackgroundResource(R.drawable.my_skin_mode_selector);
        } else {
            vArticleUpdateNotifySwitch.setBackgroundResource(R.drawable.my_skin_mode_night_selector);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners are removed so the shared manager stops calling into this activity after
        // it is destroyed.
        checkUpdate_manager.unRegisterOnUpdateStateListener(this);
        checkUpdate_manager.unRegisterOnCheckUpdateListener();
    }


    @Override
    public void onClick(View v) {

        // An empty tag means no analytics event is sent at the end; the privacy, disclaimer, cache
        // and back cases leave it empty, and cache clearing reports its own event only on
        // confirmation.
        String tag = "";
        String title;
        switch (v.getId()) {
            case R.id.vArticleUpdateNotifySwitch: {
                appAttriManager.switchArticleUpdateNotify();

                // The switch is refreshed from the manager after toggling rather than flipped
                // locally, so the view matches the stored setting.
                vArticleUpdateNotifySwitch.setSelected(appAttriManager.isArticleUpdateNotifyEnable());
                if (appAttriManager.isArticleUpdateNotifyEnable()) {
                    tag = "推送通知打开";
                } else {
                    tag = "推送通知关闭";
                }
            }
            break;
            case R.id.rlClearCache:
                showClearCacheDialog();
                break;
            case R.id.tvGiveALike: {
                tag = "“给个好评”点击事件";
                AndroidPlatformUtil.openMarket(this);
            }
            break;
            case R.id.tvPrivacy: {
                title = ((TextView) findViewById(R.id.tvPrivacy)).getText().toString();
                WebViewActivity.open(this, title, "http://app.example/help/privacy.html");
            }
            break;
            case R.id.tvRelief:
                title = ((TextView) findViewById(R.id.tvRelief)).getText().toString();
                WebViewActivity.open(this, title, "http://app.example/help/disclaimer.html");
                break;
            case R.id.relaCheckUpdate: {
                tag = "“检查更新”点击事件";
                // A running download takes priority: tapping again only shows a toast and never
                // starts a second download.
                if (_downloadTask != null) {
                    ToastUtil.showLENGTH_SHORT("正在下载");
                } else {
                    // The dialog lists the new version and its details, and the user's answer goes
                    // to confirmUpdate.
                    if (_canUpdate) {
                        SDAlertDlg.showDlg(getString(R.string.app_name) + "新版" + _reportDataUnit.versionName,
                                _reportDataUnit.details, ActivitySetting.this, new SDAlertDlg.SDAlertDlgClickListener() {
                                    @Override
                                    public void onAlertDlgClicked(boolean isConfirm) {
                                        confirmUpdate(isConfirm);
                                    }
                                }, true);
                    } else
                        ToastUtil.showLENGTH_SHORT("当前已经是最新版本!");
                }
            }
            break;
            case R.id.bnLogout: {
                tag = "“退出登录”点击事件";
                onClickLogout();
            }
            break;

            case R.id.vgNavbarLeft: {
                finish();
            }
            break;
            default:
                break;
        }

        // Only the actions that set a tag produce an event under the "setting" category.
        if (!TextUtils.isEmpty(tag)) {
            UMAnalyticsHelper.reportEvent(this, "setting", tag);
        }
    }

    private void showClearCacheDialog() {
        // A layout of 0 is passed in day mode, and the night dialog layout otherwise.
        SDAlertDlg.showDlg(
                AppInstances.getAppAttriManager().currentSkinIsDayMode() ? 0
                        : R.layout.view_alert_dlg_night, "清除缓存", "确定清除所有缓存?", ActivitySetting.this,
                new SDAlertDlg.SDAlertDlgClickListener() {
                    @Override
                    public void onAlertDlgClicked(boolean isConfirm) {
                        if (isConfirm) {
                            // While the size is still being measured the clear is refused with a
                            // toast, and the user must try again later.
                            if (mIsCalculatingCacheSize) {
                                ToastUtil.showLENGTH_SHORT("正在计算缓存大小,请稍后清除");
                            } else {
                                UMAnalyticsHelper.reportEvent(ActivitySetting.this, "setting", "点击 清理缓存 事件");
                                executeClearTask();
                            }

                        }
                    }
                }, true);
    }

    private ClearFileTask task;

    private void executeClearTask() {
        //清理缓存
        if (task == null) {
            tvCacheSize.setText("正在清除...");
            task = new ClearFileTask(mStrCachePath, 0);
            task.registerOnClearFinishListener(new ClearFileTask.OnClearFinishListener() {
                @Override
                public void onClearFinish() {
                    // Unregistering and nulling the task lets the next confirmation start a fresh
                    // clear.
                    task.unregisterOnClearFinishListener();
                    task = null;

                    // The size is not measured again; the text is set straight to zero bytes and
                    // saved, so the next visit also shows it.
                    mStrCacheSize = "0.00B";
                    saveCacheSize();
                    if (tvCacheSize != null) {
                        tvCacheSize.setText("当前缓存:" + mStrCacheSize);
                    }
                    // Clearing also empties the stored subscribed-article rows, not just the files
                    // in the picture directory.
                    SimpleTable.removeAll("subscribe_article_cache");
                    ToastUtil.showLENGTH_SHORT("清除缓存成功");
                }
            });
            task.execute();
        }
    }

    /**
     * Description:确认更新
     *
     * @param isConfirm
     */
    private void confirmUpdate(boolean isConfirm) {
        String tag;
        if (isConfirm) {
            // The APK goes to the same fixed path that installUpdateApk later opens.
            String path = getUpdateApkPath();
            HttpEngine engine = AppInstances.getHttpEngine();
            // Passing this makes onTaskFinish the completion callback, while progress arrives
            // separately through the listener set on the next line.
            _downloadTask = new DownloadTask(downloadUrl, engine, path, null,
                    false, false, this);
            _downloadTask.setProgressListener(ActivitySetting.this);
            _downloadTask.execute();
            ToastUtil.showLENGTH_SHORT("开始下载...");
            tag = "检查更新控件——“确定”点击事件";
        } else {
            tag = "检查更新控件——“取消”点击事件";
        }
        UMAnalyticsHelper.reportEvent(ActivitySetting.this, "setting", tag);
    }


    /**
     * Description:点击了退出登录
     */
    private void onClickLogout() {
        SDAlertDlg.showDlg(
                AppInstances.getAppAttriManager().currentSkinIsDayMode() ? 0
                        : R.layout.view_alert_dlg_night, "提示", "确认退出" + getString(R.string.app_name) + "?", ActivitySetting.this,
                new SDAlertDlg.SDAlertDlgClickListener() {
                    @Override
                    public void onAlertDlgClicked(boolean isConfirm) {
                        if (isConfirm) {
                            // After logout the screen closes immediately.
                            account.logout();
                            UMAnalyticsHelper.reportEvent(ActivitySetting.this, "setting", "退出登录控件“确定”点击事件");
                            finish();
                        } else {
                            UMAnalyticsHelper.reportEvent(ActivitySetting.this, "setting", "退出登录控件“取消”点击事件");
                        }
                    }
                });
    }


    private void onRecommendClick() {
        // The share text comes from an online config parameter, with a built-in message used when
        // it is empty.
        String reExtraText = MobclickAgent.getConfigParams(this, "recommend_to_friend_text");
        if (TextUtils.isEmpty(reExtraText)) {
            reExtraText = "嗨，我正在使用" + getString(R.string.app_name) + "，发现好玩的微信公众号，你也试试吧。下载地址: http://app.example/";
        }
        AndroidPlatformUtil.shareText(this, "推荐给好友", reExtraText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (LOGINED_REQUEST_CODE == requestCode) {
            if (resultCode == RESULT_OK) {
                initViews();
            }
        }
    }


    @Override
    public void onUpdateStateChanged() {
        // Shows the new-version badge whenever the manager reports an update is available.
        ivNew.setVisibility(checkUpdate_manager.canUpdate ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onCheckUpdateFinish(boolean res, boolean canUpdate, ReportDataUnit data, String errorMsg) {
        // Any progress HUD shown for the check is dismissed before the result is handled.
        SDProgressHUD.dismiss(this);
        _canUpdate = canUpdate;
        if (res) {
            if (canUpdate) {
                _reportDataUnit = data;
                downloadUrl = data.url;
                // Inside this branch canUpdate is true, so this always makes the badge visible.
                ivNew.setVisibility(canUpdate ? View.VISIBLE : View.GONE);
            }

        } else {
            // A failed check only shows the error; the stored details and download URL keep their
            // earlier values.
            ToastUtil.showLENGTH_SHORT(errorMsg);
        }
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        // Cleared first, on success or failure, so the update row can start a new download
        // afterwards.
        _downloadTask = null;
        if (task.m_result._succ) {
            ToastUtil.showLENGTH_SHORT("下载完成请安装");
            // Message 0 makes the handler cancel the progress notification and open the APK
            // installer.
            Message message = mHandler.obtainMessage();
            message.what = 0;
            message.sendToTarget();
        } else {
            ToastUtil.showLENGTH_SHORT(task.m_result.errMsg());
        }
    }


    @Override
    public void onDownloadProgressUpdate(int totalBytes, int downloadBytes) {
        // Progress is handed to mHandler as arg1 and arg2 so notification updates happen on the
        // handler's thread. The handler is created in a field initializer, so it is bound to the
        // thread that constructs the activity.
        Message message = mHandler.obtainMessage();
        message.what = 1;
        message.arg1 = totalBytes;
        message.arg2 = downloadBytes;
        message.sendToTarget();
    }

    /**
     * Message codes: 0 means the download finished, 1 is a progress update, and 2 cancels the
     * notification. All three act on notification id 0.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                /**已经下载完成*/
                case 0: {
                    notifiManager.cancel(0);
                    installUpdateApk();
                }
                break;
                case 1: {
                    int totalBytes = msg.arg1;
                    int downloadBytes = msg.arg2;
                    // The first progress message builds the notification with the app icon, the
                    // shared RemoteViews and the app name as ticker text.
                    if (notification == null) {
                        notification = new Notification();
                        notification.icon = R.drawable.ic_launcher;
                        notification.contentView = contentView;
                        notification.tickerText = getString(R.string.app_name);
                    }
                    // While bytes are still missing, the text and bar are updated. For example,
                    // 1048576 of 5242880 bytes sets the bar's max to 5242880 and its progress to
                    // 1048576, so it shows one fifth full.
                    if (downloadBytes < totalBytes) {

                        String tempStr1 = FormatUtils.formatBytesToMB(downloadBytes);
                        String tempStr2 = FormatUtils.formatBytesToMB(totalBytes);

                        String percent = tempStr1 + "/" + tempStr2;

                        contentView.setTextViewText(R.id.tvProgress, percent);
                        contentView.setProgressBar(R.id.pBar, totalBytes, downloadBytes, false);
                    } else {
                        // Once downloadBytes reaches totalBytes, the notification cancels itself
                        // when tapped, and the layout swaps the progress row for the downloaded
                        // label.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        contentView.setViewVisibility(R.id.linearDownloading, View.GONE);
                        contentView.setViewVisibility(R.id.tvDownloaded, View.VISIBLE);
                        notification.contentView = contentView;
                        notification.when = System.currentTimeMillis();
                        Intent mIntent = new Intent("cn.galbelor.wread.installUpdateApk");
                        // Tapping the finished notification sends the install broadcast.
                        // FLAG_CANCEL_CURRENT replaces any pending intent left by an earlier
                        // download.
                        PendingIntent installPendingIntent = PendingIntent.getBroadcast(ActivitySetting.this,
                                0, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        // recoverBuilder turns the hand-built notification back into a builder, so
                        // a title, text and content intent can be added before it is rebuilt.
                        notification = Notification.Builder.recoverBuilder(ActivitySetting.this, notification)
                                .setContentTitle(getString(R.string.app_name)).setContentText("下载完成!")
                                .setContentIntent(installPendingIntent).build();
                    }
                    // Reusing id 0 updates the same notification in place instead of stacking new
                    // ones.
                    notifiManager.notify(0, notification);
                }
                break;
                case 2: {
                    notifiManager.cancel(0);
                }
                break;
            }
        }
    };

    private static String getUpdateApkPath() {
        // The path is the app directory joined with the package name plus ".apk".
        return AppInstances.getPathManager().appDir() + AppController.instance().getPackageName() + ".apk";
    }

    /**
     * It uses only the application context and the fixed path, so no activity instance is needed
     * to start the install.
     */
    public static void installUpdateApk() {
        AndroidPlatformUtil.openApk(AppController.instance(), new File(getUpdateApkPath()));
    }
}
