// Stand-in for the Umeng social SDK (com.umeng.socialize), which is not rebuilt here.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
    public final Bitmap mBitmap;
    public final String mPath;

    public UMImage(Context context, Bitmap bitmap) {
        mBitmap = bitmap;
        mPath = null;
    }

    public UMImage(Context context, String path) {
        mBitmap = null;
        mPath = path;
    }
}
