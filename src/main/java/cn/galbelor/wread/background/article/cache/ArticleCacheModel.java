/*
 * Caches one article for offline reading: its page HTML and the images that page references.
 * execute first tries the SimpleTable row keyed by the article id. If that row exists, it either
 * downloads the images or reports the article as not cacheable. Otherwise, and only on Wi-Fi, it
 * fetches the HTML with RequestUrlSourceTask, then gets the image list and cacheability with
 * RequestUrlImgsTask, saves both to the table and downloads the images one after another. Outcomes
 * are reported through handleCacheFinish to the registered listener. getAndReplaceUrlSourceImgs
 * then points the img src values in the saved HTML at local cache paths.
 */
package cn.galbelor.wread.background.article.cache;

import cn.cydevex.data.Picture;
import cn.cydevex.netlib.Util;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.picture.PictureManager;
import cn.galbelor.wread.db.SimpleTable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章图片缓存
 */
public class ArticleCacheModel implements RequestUrlSourceTask.OnRequestUrlSourceFinishedListener, RequestUrlImgsTask.OnRequestUrlImgsFinishedListener {
    /**
     * Taken from the "cache" flag, stored as 1 or 0; false until loaded or fetched.
     */
    private boolean mCanCache;
    private String mUrlSource;
    private String mUrl;
    private long mArticleID;
    /**
     * Each entry pairs the src text found in the HTML with the link used to download that image.
     */
    private ArrayList<ImgSrcLink> mArticleImgUrls = new ArrayList<ImgSrcLink>();
    private PictureManager mPicManager;
    /**
     * The picture whose download is awaited; callbacks for any other picture are ignored, and
     * cancel nulls this so a late callback is ignored too.
     */
    private Picture mDownloadingPic;
    private OnCacheArticleTaskFinishedListener mListener;
    private RequestUrlSourceTask mUrlSourceTask;
    private RequestUrlImgsTask mRequestUrlImgsTask;

    /**
     * 文章缓存任务结束回调
     */
    public interface OnCacheArticleTaskFinishedListener{
        /**
         * 缓存任务结束回调
         * @param res 缓存结果 true:已完成缓存操作 false:缓存失败
         * @param errMsg 错误信息 已完成缓存操作时为null 缓存失败时见失败原因 不可缓存时为"不可缓存"
         */
        public void onCacheArticleTaskFinished(ArticleCacheModel sender, boolean res, String errMsg);
    }

    public void registerOnCacheArticleTaskFinishedListener(OnCacheArticleTaskFinishedListener listener){
        mListener = listener;
    }

    public void unregisterOnCacheArticleTaskFinishedListener(){
        mListener = null;
    }

    public ArticleCacheModel(long articleID, String url){
        mArticleID = articleID;
        mUrl = url;
        mPicManager = AppInstances.getPictureManager();
    }

    /**
     * 首先从缓存中取
     * @return true:数据是否可用
     */
    public boolean loadFromLocalDB(){
        // The row is keyed by article id in subscribe_article_cache, the same key saveToDB writes.
        SimpleTable.Entry entry = SimpleTable.queryEntry("subscribe_article_cache", mArticleID);
        if(entry != null) {
            JSONObject data = entry.data;
            if(data != null){
                mUrlSource = data.optString("urlSource");
                JSONArray list = data.optJSONArray("list");
                if(list != null){
                    // An entry that fails to parse is skipped, and the rest are still loaded.
                    for(int i = 0; i < list.length(); ++i){
                        try {
                            JSONObject imgLink = list.getJSONObject(i);
                            ImgSrcLink articleImgUrl = new ImgSrcLink();
                            articleImgUrl.unSerialize(imgLink);
                            // Entries are appended to whatever the list already holds.
                            mArticleImgUrls.add(articleImgUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A missing "cache" key yields 0, so the article then counts as not cacheable.
                mCanCache = 1 == data.optInt("cache");
                // True whenever a data object exists, even if it has no "list".
                return true;
            }
        }
        return false;
    }

    /**
     * @return 文章是否可缓存
     */
    public boolean canCache(){
        return mCanCache;
    }

    /**
     * 获取urlsource 并替换图片为缓存路径
     * @return 缓存至本地后的urlsource
     */
    public String getAndReplaceUrlSourceImgs(){
        // Needs mUrlSource set by loadFromLocalDB or by a finished HTML fetch.
        String urlSource = mUrlSource;
        for(int j = 0; j < mArticleImgUrls.size(); ++j) {
            String src =  mArticleImgUrls.get(j).src;//img标签的src
            Picture pic = mPicManager.getPicture(mArticleImgUrls.get(j).link);
            // Images not downloaded yet keep their original src, so the result can mix local and
            // remote images.
            if(pic.isDownloaded()){
                String cachePath = pic.cachePath();
                // replace swaps every occurrence, so two img tags with the same src both get the
                // cache path.
                urlSource = urlSource.replace(src, cachePath);
            }
        }
        return urlSource;
    }

    /**
     * @return 返回文章的图片url及url对应的新闻source url
     */
    public ArrayList<ImgSrcLink> getArticleImgUrls(){
        return mArticleImgUrls;
    }

    /**
     * 执行缓存
     */
    public void execute(){
        // A stored row takes priority over the network, and this path does not check Wi-Fi before
        // starting image downloads.
        if (loadFromLocalDB()) {
            if(mCanCache){
                downloadUrlImgs(0);
            }else{
                // Not cacheable is reported as a success, with the message text.
                handleCacheFinish(true, "不可缓存");
            }
        } else {
            if(isWifiConnected()){
                mUrlSourceTask = new RequestUrlSourceTask(mUrl, this);
                mUrlSourceTask.execute();
            }else{
                // Wi-Fi is required only when nothing is stored locally yet.
                handleCacheFinish(false, "非wifi环境");
            }
        }
    }

    /**
     * 任务取消
     */
    public void cancel(){
        // Cancelling does not call the listener.
        if(mUrlSourceTask != null){
            mUrlSourceTask.cancel();
        }
        if(mRequestUrlImgsTask != null){
            mRequestUrlImgsTask.cancel();
        }
        // With this cleared, the pending picture callback fails its identity check, so the
        // download chain stops there.
        mDownloadingPic = null;
    }

    /**
     * 网页源码获取结束
     * @param res 申请结果 true:成功
     * @param urlSource html源码
     * @param errMsg 错误信息
     */
    @Override
    public void onRequestUrlSourceFinished(boolean res, String urlSource, String errMsg) {
        if(res){
            this.mUrlSource = urlSource;
            // Null or empty HTML counts as a failure, and the image request is skipped.
            if(mUrlSource != null && mUrlSource.length() != 0){
                // The image list is requested with the article URL and id, not the fetched HTML.
                mRequestUrlImgsTask = new RequestUrlImgsTask(mArticleID, mUrl, this);
                mRequestUrlImgsTask.execute();
            }else{
                handleCacheFinish(false, "获取网页源码为空");
            }

        }else{
            handleCacheFinish(false, errMsg);
        }
    }

    /**
     * 获取图片链接结束
     * @param res 申请结果 true:成功
     * @param data 文章图片链接 (img, link)
     * @param canCache 文章是否可缓存 true:可以
     * @param errMsg 错误信息
     */
    @Override
    public void onRequestUrlImgsFinished(boolean res, ArrayList<ImgSrcLink> data, boolean canCache, String errMsg) {
        if(res){
            // Null when the article is not cacheable, since RequestUrlImgsTask then passes no
            // list.
            this.mArticleImgUrls = data;
            this.mCanCache = canCache;
            // Saved before any image download, so a later execute reloads this row and goes
            // straight to the images.
            saveToDB();

            if(!mCanCache){
                handleCacheFinish(true, "不可缓存");
            }else if(mArticleImgUrls == null || mArticleImgUrls.size() <= 0){
                handleCacheFinish(true, null);
            }else{
                downloadUrlImgs(0);
            }
        }else{
            handleCacheFinish(false, errMsg);
        }
    }

    /**
     * 以顺序规则(例：0,1,2...)下载文章所有图片
     * @param startIndex 开始顺序号
     */
    private void downloadUrlImgs(final int startIndex){
        // Skips pictures already downloaded. At the first missing one, it starts that download and
        // returns, and the callback resumes at the next index. Example: with three images where
        // image 0 is cached, image 1 is downloaded and its callback calls downloadUrlImgs(2).
        for(int i = startIndex; i < mArticleImgUrls.size(); ++i){
            String url = mArticleImgUrls.get(i).link;
            final Picture pic = mPicManager.getPicture(url);
            if(!pic.isDownloaded()){
                final int nextIndex = i + 1;
                mDownloadingPic = pic;
                mDownloadingPic.registerPictureDownloadListener(new Picture.PictureDownloadListener() {
                    @Override
                    public void onPictureDownloadFinish(Picture pic, boolean bSuccess, int statusCode, String data) {
                        if (mDownloadingPic == pic) {
                            // Wi-Fi is rechecked after each image, so losing it ends the chain
                            // with a failure.
                            if (!isWifiConnected()) {
                                handleCacheFinish(false,"非wifi环境");
                            } else if (bSuccess || 404 == statusCode) {//无论图片是否存在，都继续下载
                                downloadUrlImgs(nextIndex);
                            } else {
                                handleCacheFinish(false, data);
                            }
                        }
                    }
                });
                pic.download(false);
                return;
            }
        }

        // Reached once no image remains to download, including when the list is empty.
        handleCacheFinish(true, null);
    }

    /**
     * 缓存至本地
     */
    private void saveToDB() {
        JSONObject data = new JSONObject();
        try {
            data.put("cache", mCanCache ? 1 : 0);
            data.put("urlSource", mUrlSource);
            JSONArray list = new JSONArray();
            // When the list is null, the "list" key is omitted, and a later loadFromLocalDB loads
            // no images.
            if(mArticleImgUrls != null){
                for (ImgSrcLink link : mArticleImgUrls) {
                    list.put(link.serializeTo());
                }
                data.put("list", list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // replace overwrites any existing row for this article id.
        SimpleTable.replace("subscribe_article_cache", mArticleID, data);
    }

    private boolean isWifiConnected() {
        return Util.isWifiConnected(AppController.instance());
    }

    private void handleCacheFinish(boolean res, String errMsg){
        if(mListener != null){
            mListener.onCacheArticleTaskFinished(this, res, errMsg);
        }
    }
}
