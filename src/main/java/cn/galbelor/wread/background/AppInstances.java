/*
 * Serves as a static registry of the app's shared service objects, each created on its first
 * request and then reused for the rest of the process. Several getters build their object from
 * AppController.instance(), so none of those may run before Application.onCreate has assigned it.
 * Each getter is a plain null check followed by construction, with no locking.
 * AppController.doInit and clearWhenExitApp pull most of their collaborators from here. The
 * exceptions are getUserPreference, which is rebuilt on every call, and the upload-info getter,
 * which delegates caching to its target class.
 */
package cn.galbelor.wread.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import cn.cydevex.netlib.HttpEngine;
import cn.galbelor.wread.background.account.Account;
import cn.galbelor.wread.background.account.AccountImpl;
import cn.galbelor.wread.background.account.AccountTask;
import cn.galbelor.wread.background.account.AccountTaskImp;
import cn.galbelor.wread.background.article.RecommendArticleList;
import cn.galbelor.wread.background.article.cache.SubscribedArticleCacheManager;
import cn.galbelor.wread.background.article.comment.CommentInitDataModel;
import cn.galbelor.wread.background.article.comment.CommentTaskManager;
import cn.galbelor.wread.background.discovery.CategoryList;
import cn.galbelor.wread.background.discovery.recommend.RecommendUpManager;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.manager.AppAttriManagerImpl;
import cn.galbelor.wread.background.manager.CheckUpdateManager;
import cn.galbelor.wread.background.manager.FavouriteListManager;
import cn.galbelor.wread.background.manager.LikeManager;
import cn.galbelor.wread.background.manager.NotifyManager;
import cn.galbelor.wread.background.manager.NotifyManagerImpl;
import cn.galbelor.wread.background.manager.OnlineResourceManager;
import cn.galbelor.wread.background.manager.PathManager;
import cn.galbelor.wread.background.manager.ReadStateManager;
import cn.galbelor.wread.background.manager.UpLoadDeviceInfoManager;
import cn.galbelor.wread.background.notify.PushBinder;
import cn.galbelor.wread.background.picture.PictureManager;
import cn.galbelor.wread.background.subscribe.SubscribedAccountManager;
import cn.galbelor.wread.background.subscribe.SubscribedArticleList;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroupManager;
import cn.galbelor.wread.background.utils.OnlineConfig;
import cn.galbelor.wread.background.utils.SocialLoginManager;
import cn.galbelor.wread.background.utils.SocialShareManager;
import cn.galbelor.wread.background.utils.StatReport;
import cn.galbelor.wread.db.DBHelper;
import cn.galbelor.wread.receiver.DynamicReceiver;

public class AppInstances {
    private static final String kCommonPreference = "common";

    private static SharedPreferences commonPreference;

    private static SQLiteDatabase sDB = null;
    private static AccountImpl sAccount = null;
    private static AccountTaskImp sAccountTask = null;
    private static PathManager sPathManager = null;
    private static SubscribedAccountManager sSubscribedAccountManager = null;
    private static HttpEngine sHttpEngine = null;
    private static PictureManager sPictureManager = null;
    private static DynamicReceiver sDynamicReceiver = null;
    private static PushBinder sPushBinder = null;
    private static OnlineConfig sOnlineConfig = null;
    private static SocialShareManager sSocialShareManager = null;
    /**
     * Public, unlike its neighbours, so callers can read or replace it directly without going
     * through getSocialLoginManager.
     */
    public static SocialLoginManager sSocialLoginManager = null;

    private static FavouriteListManager sFavouriteListManager = null;
    private static AppAttriManager sAppAttriManager = null;
    private static CategoryList sCategoryList = null;
    private static CommentTaskManager sCommentTaskManager = null;
    private static LikeManager sLikeManager = null;
    private static NotifyManager sNotifyManager = null;
    private static StatReport sStatReporter = null;
    private static CheckUpdateManager sCheckUpdateManager = null;
    private static ReadStateManager sReadStateManager = null;

    private static SubscribedArticleList sSubscribedArticleList = null;

    private static OnlineResourceManager sOnlineResourceManager = null;

    private static SubscribedArticleCacheManager sSubscribedArticleCacheManager = null;
    private static RecommendUpManager sRecommendUpManager = null;
    private static CommentInitDataModel sCommentInitDataModel = null;

    private static SubscribeGroupManager sSubscribeGroupManager = null;
    private static RecommendArticleList sRecommendArticleList = null;

    /**
     * Opens the writable database once through DBHelper, which may create or upgrade the schema.
     * Every caller then shares that one open connection.
     */
    public static SQLiteDatabase getDB() {
        if (null == sDB) {
            DBHelper dbhelper = new DBHelper(AppController.instance());
            sDB = dbhelper.getWritableDatabase();
        }
        return sDB;
    }

    /**
     * Shares the sAccount field with getAccountImpl, so the Account interface and the concrete
     * AccountImpl are always the same object.
     */
    public static Account getAccount() {
        if (sAccount == null) {
            sAccount = new AccountImpl();
        }
        return sAccount;
    }

    public static AccountTask getAccountTask() {
        if (sAccountTask == null) {
            sAccountTask = new AccountTaskImp();
        }
        return sAccountTask;
    }

    /**
     * Gives callers the concrete type for members the Account interface does not expose; creation
     * is identical to getAccount.
     */
    public static AccountImpl getAccountImpl() {
        if (sAccount == null) {
            sAccount = new AccountImpl();
        }
        return sAccount;
    }


    /**
     * clearWhenExitApp takes the picture directory from this instance when pruning old files.
     */
    public static PathManager getPathManager() {
        if (sPathManager == null) {
            sPathManager = new PathManager();
        }
        return sPathManager;
    }

    /**
     * Built with the application context rather than an activity, so the engine can be kept in a
     * static field for the life of the process.
     */
    public static HttpEngine getHttpEngine() {
        if (sHttpEngine == null) {
            sHttpEngine = new HttpEngine(AppController.instance().getApplicationContext());
        }
        return sHttpEngine;
    }

    public static PictureManager getPictureManager() {
        if (sPictureManager == null) {
            sPictureManager = new PictureManager();
        }
        return sPictureManager;
    }

    /**
     * AppController.onCreate registers this receiver, and only in the main process.
     */
    public static DynamicReceiver getDynamicReceiver() {
        if (sDynamicReceiver == null) {
            sDynamicReceiver = new DynamicReceiver();
        }
        return sDynamicReceiver;
    }

    /**
     * doInit calls init on this binder during startup.
     */
    public static PushBinder getPushBinder() {
        if (sPushBinder == null) {
            sPushBinder = new PushBinder();
        }
        return sPushBinder;
    }

    /**
     * doInit calls update on this object before any other startup step.
     */
    public static OnlineConfig getOnlineConfig() {
        if (sOnlineConfig == null) {
            sOnlineConfig = new OnlineConfig();
        }
        return sOnlineConfig;
    }

    /**
     * Created on demand only; nothing in the startup path touches it.
     */
    public static SocialShareManager getSocialShareManager() {
        if (sSocialShareManager == null) {
            sSocialShareManager = new SocialShareManager();
        }
        return sSocialShareManager;
    }

    public static SocialLoginManager getSocialLoginManager() {
        if (sSocialLoginManager == null) {
            sSocialLoginManager = new SocialLoginManager();
        }
        return sSocialLoginManager;
    }

    /**
     * doInit refreshes this manager's data through update.
     */
    public static SubscribedAccountManager getSubscribedAccountManager() {
        if (sSubscribedAccountManager == null) {
            sSubscribedAccountManager = new SubscribedAccountManager();
        }
        return sSubscribedAccountManager;
    }

    public static FavouriteListManager getFavouriteListManager() {
        if (sFavouriteListManager == null) {
            sFavouriteListManager = new FavouriteListManager();
        }
        return sFavouriteListManager;
    }

    /**
     * Declared as the AppAttriManager interface but backed by AppAttriManagerImpl.
     */
    public static AppAttriManager getAppAttriManager() {
        if (sAppAttriManager == null) {
            sAppAttriManager = new AppAttriManagerImpl();
        }
        return sAppAttriManager;
    }


    /**
     * Shares the "common" preference file with AppController. deviceID reads and writes the saved
     * device ID through this getter.
     */
    public static SharedPreferences getCommonPreference() {
        if (commonPreference == null) {
            commonPreference = AppController.instance().getSharedPreferences(kCommonPreference, Context.MODE_PRIVATE);
        }
        return commonPreference;
    }

    /**
     * Not cached. The file name is built from the current user ID on every call, so user 42 gets
     * "spref42". After the account changes, later calls open a different file.
     */
    public static SharedPreferences getUserPreference() {
        Account account = getAccount();
        SharedPreferences pref = AppController.instance().getSharedPreferences("spref" + account.getUserId(), Context.MODE_PRIVATE);
        return pref;
    }

    public static CategoryList getCategoryList() {
        if (sCategoryList == null) {
            sCategoryList = new CategoryList();
        }
        return sCategoryList;
    }

    public static CommentTaskManager getCommentTaskManager() {
        if (sCommentTaskManager == null) {
            sCommentTaskManager = new CommentTaskManager();

        }
        return sCommentTaskManager;
    }

    public static LikeManager getLikeManager() {
        if (sLikeManager == null) {
            sLikeManager = new LikeManager();
        }
        return sLikeManager;
    }

    /**
     * Returns the NotifyManagerImpl behind the NotifyManager interface.
     */
    public static NotifyManager getNotifyManager() {
        if (sNotifyManager == null) {
            sNotifyManager = new NotifyManagerImpl();
        }
        return sNotifyManager;
    }

    /**
     * clearWhenExitApp uses this reporter to try an upload when the app exits.
     */
    public static StatReport getStatReporter() {
        if (sStatReporter == null) {
            sStatReporter = new StatReport();
        }
        return sStatReporter;
    }

    /**
     * Name kept as declared; it lazily creates the update checker like the other getters.
     */
    public static CheckUpdateManager getsCheckUpdateManager() {
        if (sCheckUpdateManager == null) {
            sCheckUpdateManager = new CheckUpdateManager();
        }
        return sCheckUpdateManager;
    }

    public static ReadStateManager getReadStateManager() {
        if (sReadStateManager == null) {
            sReadStateManager = new ReadStateManager();
        }
        return sReadStateManager;
    }

    /**
     * Nothing is cached here; each call delegates to UpLoadDeviceInfoManager.getInstance with the
     * given context. doInit passes the application context.
     */
    public static UpLoadDeviceInfoManager getUpLoadUserInfoManager(Context context){
        return UpLoadDeviceInfoManager.getInstance(context);
    }

    public static SubscribedArticleList getSubscribedArticleList() {
        if (sSubscribedArticleList == null) {
            sSubscribedArticleList = new SubscribedArticleList();
        }
        return sSubscribedArticleList;
    }

    /**
     * doInit asks this manager to try downloading online resources as its last startup step.
     */
    public static OnlineResourceManager getOnlineResourceManager() {
        if (sOnlineResourceManager == null) {
            sOnlineResourceManager = new OnlineResourceManager();
        }
        return sOnlineResourceManager;
    }

    /**
     * doInit calls this getter only to force creation at startup.
     */
    public static SubscribedArticleCacheManager getSubscribedArticleCacheManager() {
        if (sSubscribedArticleCacheManager == null) {
            sSubscribedArticleCacheManager = new SubscribedArticleCacheManager();
        }
        return sSubscribedArticleCacheManager;
    }

    public static RecommendUpManager getRecommendUpManager() {
        if (sRecommendUpManager == null) {
            sRecommendUpManager = new RecommendUpManager();
        }
        return sRecommendUpManager;
    }

    public static CommentInitDataModel getCommentInitDataModel() {
        if (sCommentInitDataModel == null) {
            sCommentInitDataModel = new CommentInitDataModel();
        }
        return sCommentInitDataModel;
    }

    /**
     * Caches the group manager's own getsInstance result instead of constructing a new one.
     */
    public static SubscribeGroupManager getSubscribeGroupManager()
    {
        if(sSubscribeGroupManager == null)
        {
            sSubscribeGroupManager = SubscribeGroupManager.getsInstance();
        }
        return sSubscribeGroupManager;
    }

    /**
     * Lazily creates the recommended article list in the same way as the other getters.
     */
    public static RecommendArticleList getRecommendArticleList() {
        if (sRecommendArticleList == null) {
            sRecommendArticleList = new RecommendArticleList();
        }
        return sRecommendArticleList;
    }
}
