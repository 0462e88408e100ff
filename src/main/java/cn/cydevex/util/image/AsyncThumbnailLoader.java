package cn.cydevex.util.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import java.util.HashMap;

import cn.cydevex.util.MessageThread;

/**
 * Loads media thumbnails on its own thread: the MediaStore thumbnail of mediaId, or else the
 * picture at path decoded small. Listeners run on the thread that created the loader. A later load
 * or cancelLoad with the same tag drops the earlier request, and after close nothing is delivered.
 */
public class AsyncThumbnailLoader extends MessageThread {

    public interface AsyncThumbnailLoaderListener {
        void onThumbnailLoadFinish(Object tag, Bitmap bmp);
    }

    private static final class Request {
        Object tag;
        boolean mini;
        int mediaId;
        String path;
        AsyncThumbnailLoaderListener listener;
        Bitmap bitmap;
    }

    private final ContentResolver mResolver;
    private final HashMap<Object, Request> mRequests = new HashMap<Object, Request>();
    private final Handler mCallbackHandler;
    private boolean mClosed;

    public AsyncThumbnailLoader(ContentResolver resolver) {
        mResolver = resolver;
        mCallbackHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Request r = (Request) msg.obj;
                if (!mClosed && takeIfCurrent(r)) {
                    r.listener.onThumbnailLoadFinish(r.tag, r.bitmap);
                } else if (r.bitmap != null) {
                    r.bitmap.recycle();
                }
            }
        };
    }

    /**
     * mini: the MediaStore MINI_KIND thumbnail (about 512x384); otherwise MICRO_KIND (96x96).
     */
    public void load(Object tag, boolean mini, int mediaId, String path, AsyncThumbnailLoaderListener l) {
        Request r = new Request();
        r.tag = tag;
        r.mini = mini;
        r.mediaId = mediaId;
        r.path = path;
        r.listener = l;
        synchronized (mRequests) {
            mRequests.put(tag, r);
        }
        Message msg = Message.obtain();
        msg.obj = r;
        sendMessage(msg);
    }

    public void cancelLoad(Object tag) {
        synchronized (mRequests) {
            mRequests.remove(tag);
        }
    }

    @Override
    public void close() {
        mClosed = true;
        super.close();
        mCallbackHandler.removeCallbacksAndMessages(null);
    }

    private boolean isCurrent(Request r) {
        synchronized (mRequests) {
            return mRequests.get(r.tag) == r;
        }
    }

    private boolean takeIfCurrent(Request r) {
        synchronized (mRequests) {
            return mRequests.remove(r.tag, r);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        Request r = (Request) msg.obj;
        // A request dropped while it waited is not decoded.
        if (!isCurrent(r)) {
            return;
        }
        int kind = r.mini ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND;
        r.bitmap = MediaStore.Images.Thumbnails.getThumbnail(mResolver, r.mediaId, kind, null);
        if (r.bitmap == null && r.path != null) {
            r.bitmap = Util.loadImage(r.path, r.mini ? 512 : 96);
        }
        Message clb = Message.obtain();
        clb.obj = r;
        mCallbackHandler.sendMessage(clb);
    }
}
