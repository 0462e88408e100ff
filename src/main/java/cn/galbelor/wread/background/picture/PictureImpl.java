/*
 * Represents one picture, found either by a numeric ID and kind or by a URI, and knows where its
 * bitmap is cached on disk, which server URL to download it from, and which bundled placeholder to
 * show while it loads. getBitmap checks the manager's in-memory cache first, then the disk cache
 * file, and stores any decoded result back in memory. download queues at most one DownloadTask at
 * a time on the PictureManager and reports the outcome to every registered listener. When the last
 * listener unregisters, a download still waiting in the queue is dropped.
 */
package cn.galbelor.wread.background.picture;

import android.graphics.Bitmap;
import android.os.Handler;

import cn.cydevex.data.Picture;
import cn.cydevex.netlib.DownloadTask;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.util.StringUtil;
import cn.cydevex.util.image.Util;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class PictureImpl implements Picture {
    /**
     * Each kind picks its own server path, disk folder and placeholder; the manager's cache keys
     * also use the ordinal.
     */
    public enum Type {
        kPicWithUri,
        kAvatar,
        kArticleList,
        kPubAvatar,
        kCategoryCover,
    }
    private Type mType;
    private long mPicId;
    private String mUri;
    /**
     * Part of the memory-cache key: the decimal picture ID for ID-based pictures, or the key the
     * caller passes for URI pictures.
     */
    private String mPicKey;
    /**
     * Listeners are held in a set, so registering the same listener twice still gives only one
     * callback.
     */
    private final HashSet<PictureDownloadListener> mListeners = new HashSet<PictureDownloadListener>();

    PictureImpl(Type type, long picID) {
        mType = type;
        mPicId = picID;
        mPicKey = Long.toString(picID);
    }

    PictureImpl(String url, String picKey) {
        mType = Type.kPicWithUri;
        mPicKey = picKey;
        final String kLocalUri = "file://";
        mUri = url.startsWith(kLocalUri)?url.substring(kLocalUri.length()):url;
    }

    /**
     * Avatars are decoded with a side limit of 200 and every other kind passes 0 to
     * Util.loadImage.
     */
    private int maxSideLen() {
        int ret = 0;
        switch (mType) {
        case kPubAvatar:
        case kAvatar:
            ret = 200;
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * Returns null for any kind without a case below; URI pictures download from their own URI.
     */
    public String downloadUrl()
    {
        String url = null;
        switch (mType) {
        case kAvatar:
            url = ServerHelper.getDownloadUrl("/account/avatar/id/", mPicId, null);
            break;
        case kPubAvatar:
            url = ServerHelper.getDownloadUrl("/pubaccount/avatar/id/",mPicId,null);
            break;
        case kPicWithUri:
            url = mUri;
            break;
        case kArticleList:
            url = ServerHelper.getDownloadUrl("/img/article/id/", mPicId, "/sz/216x162");
            break;
        case kCategoryCover:
            url = ServerHelper.getDownloadUrl("/static/images/cate/",mPicId,".png");
            break;
        default:
            break;
        }

        return url;
    }
    
    private static boolean isLocalUri(String uri) {
    	return uri.indexOf("http") != 0;
    }
    
    /**
     * For remote URIs, the MD5 hex of the URI picks a one-character subfolder and a 16-character
     * file name, giving pictureDir + "url/" + first char + "/" + first 16 chars. A local URI is
     * returned unchanged, so a local picture's cache path is simply its own file.
     */
    public static String getCachePath(String uri) {
    	String ret = uri;
    	if (!isLocalUri(uri)) {
    		String md5 = StringUtil.toMD5Hex(uri);
    		ret = AppInstances.getPathManager().pictureDir() + "url/" + md5.substring(0, 1) + "/" + md5.substring(0, 16);
    	}
    	return ret;
    }
    
    /**
     * Returns null for kPicWithUri, which has its own overload that works from the URI.
     */
    public static String getCachePath(Type type, long picID) {
        String ret = null;
        switch (type) {
        case kAvatar:
            ret = AppInstances.getPathManager().pictureDir() + "avatar/" + picID;
            break;
        case kArticleList:
            ret = AppInstances.getPathManager().pictureDir() + "articlelist_pic/" + picID;
            break;
        case kPubAvatar:
            ret = AppInstances.getPathManager().pictureDir() + "pubavatar/" + picID;
            break;
        case kCategoryCover:
            ret = AppInstances.getPathManager().pictureDir() + "category_cover/" + picID;
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * Currently gives the same choice as getDefaultResID: the avatar placeholder for kAvatar and
     * the generic one for every other kind.
     */
    int getLoadingFlagResID() {
        int id = 0;
        switch (mType) {
        case kAvatar:
            id = R.drawable.avatar_default;
            break;
        default:
            id = R.drawable.pic_default;
            break;
        }
        return id;
    }
    
    int getDefaultResID() {
        int id = 0;
        switch (mType) {
        case kAvatar:
            id = R.drawable.avatar_default;
            break;
        default:
            id = R.drawable.pic_default;
            break;
        }
        return id;
    }
    
    @Override
    public void registerPictureDownloadListener(PictureDownloadListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterPictureDownloadListener(PictureDownloadListener listener) {
        mListeners.remove(listener);
        // With no one left to notify, a task that has not started yet is dropped; a running
        // download keeps going.
        if (mListeners.isEmpty()) {
            cancelWaitingDownload();
        }
    }

    @Override
    public String cachePath()
    {
        return Type.kPicWithUri == mType ? getCachePath(mUri) : getCachePath(mType, mPicId);
    }

    /**
     * An ID-based picture with an ID of zero or less has nothing on the server and always shows
     * the bundled default image.
     */
    private boolean isResPic() {
        return mPicId <= 0 && Type.kPicWithUri != mType;
    }
    
    private boolean isLocalPic() {
        return isResPic() || Type.kPicWithUri == mType && isLocalUri(mUri);
    }
    
    @Override
    public Bitmap getBitmap() {

        PictureManager pictureManager = AppInstances.getPictureManager();
        Bitmap bitmap = null;
        if (isResPic()) {
            bitmap = pictureManager.getResBitmap(getDefaultResID());
        } else {
            // mPicKey is used rather than the ID, so URI pictures get memory-cache slots of their
            // own.
            bitmap = pictureManager.getBitmapFromCache(mType, mPicKey);
            if (bitmap == null) {
                String path = cachePath();
                File file = new File(path);
                if (file.exists()) {
                    // Refreshing the modification time marks the file as recently used.
                    file.setLastModified(System.currentTimeMillis());
                    bitmap = Util.loadImage(path, maxSideLen());
                    // Avatars are cached already rounded, so later cache hits skip the rounding.
                    if (null != bitmap && Type.kAvatar == mType)
                        bitmap = Util.toRoundBitmap(bitmap, true);
                    if (null != bitmap) {
                        pictureManager.putBitmapToCache(mType, mPicKey, bitmap);
                    }
                }
            }
        }
        // Null means nothing is in memory or on disk yet, and the caller may start a download.
        return bitmap;
    }
    
    @Override
    public Bitmap getLoadingFlagBitmap() {
        return AppInstances.getPictureManager().getResBitmap(getLoadingFlagResID());
    }
    
    @Override
    public long getPictureID() {
        return mPicId;
    }

    @Override
    public boolean isGif() {
        return false;
    }

    private DownloadTask mDownloadTask;
    @Override
    public void download(boolean isPrior) {
    	// Only one task at a time; a repeat call while a task is pending is ignored, and so is its
    	// priority flag.
    	if (null != mDownloadTask) {
    		return;
    	}
        if (isLocalPic()) {
            // Posting to a Handler delivers the failure after download has returned, just as a
            // real task would, so callers see the same order in both cases.
            new Handler().post(new Runnable(){
                @Override
                public void run() {
                    notifyPictureDownloadFinish(false, 1, "不能下载本地图片");
                }
            });
        } else {
            String path = cachePath();
            String url = downloadUrl();
            HttpEngine engine = AppInstances.getHttpEngine();
            mDownloadTask = new DownloadTask(url, engine, path, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {                    
                    // The field is cleared before listeners run, so a listener can start a new
                    // download from inside its callback.
                    mDownloadTask = null;
                    notifyPictureDownloadFinish(task.m_result._succ, task.m_result._errorCode, task.m_result.errMsg());
                }
            });
            AppInstances.getPictureManager().addTask(mDownloadTask, isPrior);
        }
    }
    
    private void notifyPictureDownloadFinish(boolean res, int errCode, String tips) {
        // Listeners get a copy of the set, so a listener may unregister itself during the
        // callback.
        ArrayList<PictureDownloadListener> listeners = new ArrayList<PictureDownloadListener>(mListeners);
        for (PictureDownloadListener listener : listeners) {
            listener.onPictureDownloadFinish(this, res, errCode, tips);
        }
    }

    @Override
    public void download(boolean isPrior, DownloadTask.ProgressListener progressListener) {
        download(isPrior);
        // For local pictures no task is created, so the progress listener is not attached.
        if (null != mDownloadTask) {
            mDownloadTask.setProgressListener(progressListener);
        }
    }
    
    @Override
    public void cancelDownload() {
    	if (null != mDownloadTask) {
    		mDownloadTask.cancel();
    		mDownloadTask = null;
    	}
    }
    
    private void cancelWaitingDownload() {
        if (null != mDownloadTask && mDownloadTask.cancelIfWaiting()) {
            mDownloadTask = null;
        }
    }
    
    @Override
    public boolean isDownloaded() {
    	String path = cachePath();
    	File file = new File(path);
    	// For local URIs this checks the source file itself, because cachePath returns that path.
    	return file.exists();
    }
    
    @Override
    public Enum getType() {
        return mType;
    }
    
}
