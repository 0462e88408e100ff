/*
 * Pre-downloads subscribed articles for offline reading, but only while caching is switched on and
 * Wi-Fi is connected. A run moves through CacheState. First it pages the shared subscribed list
 * until it holds enough items. Then, article by article, it downloads each missing cover picture
 * one at a time, then runs an ArticleCacheModel for the article body. List queries, the settings
 * switch, picture downloads and the article model each report back through callbacks, and each
 * callback drives the next step. The current picture, article and model fields let the code ignore
 * callbacks that arrive after a reset. removeArticlesCacheData is a separate static path that
 * deletes cached pictures and database rows on a background task.
 */
package cn.galbelor.wread.background.article.cache;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import cn.cydevex.data.Picture;
import cn.cydevex.data.list.IQueryList;
import cn.cydevex.netlib.Util;
import cn.cydevex.util.LogEx;
import cn.cydevex.util.SimpleAsyncTask;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.data.article.ArticleImage;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.picture.PictureImpl;
import cn.galbelor.wread.background.subscribe.SubscribedArticleList;
import cn.galbelor.wread.db.SimpleTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class SubscribedArticleCacheManager implements
        IQueryList.OnQueryFinishListener,
        AppAttriManager.OnSubscribeArticleCacheSwitchListener,
        ArticleCacheModel.OnCacheArticleTaskFinishedListener {

    /**
     * Math.min against 200 only caps the value, so this is 50: the list is paged until it holds at
     * least 50 items or has no more.
     */
    private final static int kMinCacheArticleCount = Math.min(200, 50);
    /**
     * This is 100, the most articles one run will cache; getMaxCacheArticleCount lowers it to the
     * list size when fewer are loaded.
     */
    private final static int kMaxCacheArticleCount = Math.min(200, 100);

    private enum CacheState {
        kNone,
        kCachingArticleList,
        kCachingArticleData
    }

    public interface CacheListener {
        /**
         * cacheCount receives getMaxCacheArticleCount(), the planned count for the run, on success
         * and failure alike.
         */
        void onSubscribedArticleCacheFinish(boolean res, String errorMsg, int cacheCount);
    }

    private Handler _handler;
    /**
     * Only this picture's download callback is acted on; resetCacheState nulls it so pending
     * downloads from a cancelled run do nothing.
     */
    private Picture mDownloadingPic;
    private SubscribedArticleList _subscribedArticleList;
    /**
     * Index into the subscribed list of the article being cached; it stays -1 until
     * tryCacheArticleData increments it to 0.
     */
    private int _cachingArticleIndex;
    private CacheState _cacheState;
    private AppAttriManager _appAttriManager;
    private CacheListener _cacheListener;
    private ArticleCacheModel mCachingArticleModel;
    /**
     * cacheArticleData's posted runnable compares against this by identity to detect a reset or a
     * move to another article in between.
     */
    private ArticleBaseInfo _cachingArticleBaseInfo;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this must be built on
     * a thread that has one; the instance registers itself with the shared list and the settings
     * manager.
     */
    public SubscribedArticleCacheManager() {
        _cachingArticleIndex = -1;
        _cacheState = CacheState.kNone;
        _handler = new Handler();
        _subscribedArticleList = AppInstances.getSubscribedArticleList();
        _subscribedArticleList.registerOnQueryFinishListener(this);

        _appAttriManager = AppInstances.getAppAttriManager();
        _appAttriManager.setOnSubscribeArticleCacheSwitchListener(this);
    }

    public void setCacheListener(CacheListener listener) {
        _cacheListener = listener;
    }

    /**
     * Deletion happens in two passes. First, for each article, the cover pictures in _imgList are
     * deleted, and the detail pictures listed by the article's locally stored ArticleCacheModel
     * are deleted too. Then the article rows are removed from subscribe_article_cache. Nothing
     * happens when there is no picture directory.
     */
    public static void removeArticlesCacheData(Collection<ArticleBaseInfo> inArticles) {
        if (null == AppInstances.getPathManager().pictureDir()) {
            return;
        }

        // Snapshot so that later changes to the caller's collection do not affect the background
        // work.
        final Collection<ArticleBaseInfo> articles = new ArrayList<>(inArticles);

        final SQLiteDatabase db = AppInstances.getDB();
        new SimpleAsyncTask() {
            @Override
            protected Void doInBackground(Void... params) {

                long t = System.currentTimeMillis();

                int dellp = 0;
                int delp = 0;
                ArrayList<Long> articleIds = new ArrayList<>();

                for(ArticleBaseInfo article : articles) {

                    // The id is recorded before the model load that may throw, so the database row
                    // is removed even when detail pictures can't be listed.
                    articleIds.add(article._id);

                    for(ArticleImage image : article._imgList) {
                        String path = PictureImpl.getCachePath(image.url());
                        File file = new File(path);
                        // File.delete returns false for a missing file, so the counters count only
                        // files actually removed.
                        if(file.delete()) {
                            dellp++;
                        }
                    }

                    ArticleCacheModel controller = new ArticleCacheModel(article._id, article.sLink);
                    try {

                        controller.loadFromLocalDB();

                    } catch (Exception e) {
                        LogEx.e(e.toString());
                        // A failed local load skips only this article's detail pictures; its cover
                        // pictures are already gone.
                        continue;
                    }

                    for(ImgSrcLink item : controller.getArticleImgUrls()) {
                        String path = PictureImpl.getCachePath(item.link);
                        File file = new File(path);
                        if(file.delete()) {
                            delp++;
                        }
                    }
                }

                LogEx.i("delListPic: " + dellp +
                        ", delDetailPic: " + delp +
                        ", cost_t: " + (System.currentTimeMillis() - t));

                t = System.currentTimeMillis();

                // The removals run in one transaction so they commit together instead of one
                // commit per row.
                db.beginTransaction();

                for(Long articleId : articleIds) {
                    SimpleTable.remove("subscribe_article_cache", articleId);
                }

                db.setTransactionSuccessful();
                db.endTransaction();

                LogEx.i("articleIds.size: " + articleIds.size() +
                    ", cost_t: " + (System.currentTimeMillis() - t));

                return null;
            }
        }.execute();
    }

    private boolean isWifiConnected() {
        boolean res = Util.isWifiConnected(AppController.instance());
        LogEx.d("isWifiConnected: " + res);
        return res;
    }

    @Override
    public void onQueryFinish(boolean res, boolean isRefresh, String errorMsg) {
        if (isRefresh) {
            if (res) {
                // Reset must come first: tryStartCache does nothing unless the state is kNone.
                resetCacheState();
                tryStartCache();
            }
        } else {

            if (CacheState.kCachingArticleList == _cacheState) {
                if (res) {
                    tryCacheArticleList();
                } else {
                    handleCacheFinish(res, errorMsg);
                }
            } else {
                if (res) {
                    tryStartCache();
                }
            }
        }
    }

    @Override
    public void onSubscribeArticleCacheSwitch() {
        if (_appAttriManager.isSubscribeArticleCacheEnable()) {
            tryStartCache();
        }
        else {
            // Turning caching off ends the run with no message; handleCacheFinish does nothing if
            // no run is active.
            handleCacheFinish(false, null);
        }
    }

    private void tryStartCache() {
        // The kNone check prevents a second run from starting while one is active.
        if (CacheState.kNone == _cacheState
                && _appAttriManager.isSubscribeArticleCacheEnable()
                && isWifiConnected()
                && _subscribedArticleList.itemCount() > 0) {

            notifyCacheStart();

            _cacheState = CacheState.kCachingArticleList;
            tryCacheArticleList();
        }
    }

    private void notifyCacheStart() {

    }

    private void notifyCacheFinish(boolean res, String errorMsg) {
        if(_cacheListener != null) {
            _cacheListener.onSubscribedArticleCacheFinish(res, errorMsg, getMaxCacheArticleCount());
        }
    }

    private void tryCacheArticleList() {
        // A query already in flight will call onQueryFinish when done, which re-enters here.
        if (_subscribedArticleList.isQuerying()) {
            return;
        }

        // Example: 30 items with more pages gives queryMore; once there are 50 or more items, or
        // no more pages, the data phase starts.
        if (_subscribedArticleList.hasMore()
                && _subscribedArticleList.itemCount() < kMinCacheArticleCount) {
            _subscribedArticleList.queryMore();
        } else {
            _cacheState = CacheState.kCachingArticleData;
            // Set to -1 because tryCacheArticleData increments before reading, so the first
            // article is index 0.
            _cachingArticleIndex = -1;

            tryCacheArticleData();
        }
    }

    /**
     * Clearing the current article and picture turns pending runnables and download callbacks into
     * no-ops. The active model is cancelled and detached so its completion is never delivered
     * here.
     */
    public void resetCacheState() {
        _cacheState = CacheState.kNone;
        _cachingArticleIndex = -1;
        _cachingArticleBaseInfo = null;
        mDownloadingPic = null;

        if (mCachingArticleModel != null) {
            mCachingArticleModel.cancel();
            mCachingArticleModel.unregisterOnCacheArticleTaskFinishedListener();
            mCachingArticleModel = null;
        }
    }

    private void handleCacheFinish(boolean res, String errorMsg) {
        // The state guard makes the listener hear about each run once; later failures after the
        // reset are ignored.
        if(CacheState.kNone != _cacheState) {
            resetCacheState();
            notifyCacheFinish(res, errorMsg);
        }
    }

    private int getMaxCacheArticleCount() {
        // Example: 70 loaded items give 70; 150 give 100.
        return Math.min(kMaxCacheArticleCount, _subscribedArticleList.itemCount());
    }

    private void tryCacheArticleData() {
        // The state check drops calls that arrive after a reset. Example with a max of 3: indexes
        // 0, 1, 2 are cached, then index 3 ends the run with success.
        if (CacheState.kCachingArticleData == _cacheState) {
            _cachingArticleIndex++;
            if (_cachingArticleIndex < getMaxCacheArticleCount()) {
                _cachingArticleBaseInfo = _subscribedArticleList.itemAt(_cachingArticleIndex);
                cacheArticleData();
            } else {
                LogEx.i("缓存结束!");

                handleCacheFinish(true, null);
            }
        }
    }

    private void cacheArticleData() {
        final ArticleBaseInfo articleBaseInfo = _cachingArticleBaseInfo;
        // Picture work starts in a later message on the handler's thread, not inside the calling
        // callback; the identity check skips it if the run moved on or was reset meanwhile.
        this._handler.post(new Runnable() {
            @Override
            public void run() {
                if(articleBaseInfo == _cachingArticleBaseInfo) {
                    cacheArticleItemPictures(0);
                }
            }
        });
    }

    // 缓存文章封面。发现存在则缓存过，跳过
    private void cacheArticleItemPictures(int picIndex) {
        ArrayList<ArticleImage> imgList = _cachingArticleBaseInfo._imgList;
        // Already-downloaded pictures are skipped in the loop. The first missing one starts a
        // download and returns, and its callback re-enters with the next index. Only after the
        // last picture does the article model start.
        while(picIndex < imgList.size()) {
            ArticleImage img = imgList.get(picIndex);
            Picture picture = img.getPicture();
            if (picture.isDownloaded()) {
                picIndex++;
                continue;
            }

            // Captured so the download callback resumes after this picture rather than rescanning
            // from 0.
            int nextPicIndex = picIndex+1;

            mDownloadingPic = picture;
            mDownloadingPic.registerPictureDownloadListener(new Picture.PictureDownloadListener() {

                @Override
                public void onPictureDownloadFinish(Picture pic, boolean res, int errCode, String tips) {
                    if(mDownloadingPic == pic) {

                        // Losing Wi-Fi mid-download aborts the whole run, not just this picture.
                        if(!isWifiConnected()) {
                            handleCacheFinish(false, null);
                            return;
                        }

                        // A 404 counts as done, so a picture gone from the server does not stop
                        // caching; any other failure ends the run with the tips text.
                        if (res || 404 == errCode) {

                            cacheArticleItemPictures(nextPicIndex);
                        }
                        else {
                            handleCacheFinish(false, tips);
                        }
                    }
                }
            });
            mDownloadingPic.download(false);
            return;
        }

        // The model caches the article body; its result arrives in onCacheArticleTaskFinished.
        mCachingArticleModel = new ArticleCacheModel(_cachingArticleBaseInfo._id, _cachingArticleBaseInfo.sLink);
        mCachingArticleModel.registerOnCacheArticleTaskFinishedListener(this);
        mCachingArticleModel.execute();
    }

    @Override
    public void onCacheArticleTaskFinished(ArticleCacheModel controller, boolean success, String msg) {
        // Results from a model other than the current one are ignored. Success moves on to the
        // next article, and a failure ends the whole run with msg.
        if (controller == mCachingArticleModel) {
            if (success) {
                controller.unregisterOnCacheArticleTaskFinishedListener();
                tryCacheArticleData();
            } else {
                handleCacheFinish(false, msg);
            }
        }
    }
}
