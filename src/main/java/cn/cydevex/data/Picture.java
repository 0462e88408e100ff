/*
 * Declares a picture that can be downloaded to a cache path and loaded as a bitmap, reporting
 * completion to registered listeners.
 */
package cn.cydevex.data;

import android.graphics.Bitmap;

import cn.cydevex.netlib.DownloadTask;

/**
 * 代表图片的接口，可扩展不同类型的图片，如：本地图片，网络图片
 */
public interface Picture {

    void registerPictureDownloadListener(PictureDownloadListener pictureDownloadListener);

    void unregisterPictureDownloadListener(PictureDownloadListener pictureDownloadListener);

    String cachePath();

    Bitmap getBitmap();

    boolean isDownloaded();

    boolean isGif();

    void download(boolean autoLoadBitmap);

    /**
     * The second overload adds an overwrite flag and a progress listener from the download
     * library.
     */
    void download(boolean forceOverWrite, DownloadTask.ProgressListener progressListener);

    Enum getType();

    Bitmap getLoadingFlagBitmap();

    void cancelDownload();

    long getPictureID();

    interface PictureDownloadListener {
        /**
         * Passing the source picture lets one listener serve several pictures.
         */
        void onPictureDownloadFinish(Picture fromWhichPicture, boolean isSuccess, int errCode, String errMsg);
    }
}
