package cn.cydevex.ui.bitmap;

import android.graphics.Bitmap;

/**
 * A reference-counted bitmap. Each retain needs one release; the release listener decides what
 * happens when the count drops to zero.
 */
public class SDBitmap {

    public enum Type {
        kRes,
    }

    public interface SDBitmapReleaseListener {
        void onReleaseBitmap(SDBitmap bitmap);
    }

    final Type type;
    Bitmap bitmap;
    int resId;
    int count;
    private SDBitmapReleaseListener releaseListener;

    public SDBitmap(Type type) {
        this.type = type;
    }

    public SDBitmap retain() {
        ++count;
        return this;
    }

    public void release() {
        --count;
        if (releaseListener != null) {
            releaseListener.onReleaseBitmap(this);
        }
    }

    public Bitmap bitmap() {
        return bitmap;
    }

    public void setReleaseListener(SDBitmapReleaseListener l) {
        releaseListener = l;
    }
}
