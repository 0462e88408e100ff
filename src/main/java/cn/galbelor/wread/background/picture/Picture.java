/*
 * Contract for a picture keyed by a Type and a numeric ID: callers start or cancel its download,
 * register listeners told of success or failure with a message, and read its cache path, bitmap
 * and default bitmap.
 */
package cn.galbelor.wread.background.picture;

import android.graphics.Bitmap;

public interface Picture {
    enum Type {
        kAvatar,
        kWebPicSmall,
        kWebPicBig,
        kArticleList,
        kPubAvatar,
        kPubAvatar_120,
        kCategoryCover
    }

    interface PictureDownloadListener {
        void onPictureDownloadFinish(Picture picture, boolean succ, String errMessage);
    }

    Type getType();

    long getID();

    void download(boolean asyncCallback);

    void cancelDownload();

    boolean isDownloaded();

    void registerPictureDownloadListener(PictureDownloadListener listener);

    void unregisterPictureDownloadListener(PictureDownloadListener listener);

    String cachePath();

    Bitmap getBitmap();

    Bitmap getDefaultBitmap();
}
