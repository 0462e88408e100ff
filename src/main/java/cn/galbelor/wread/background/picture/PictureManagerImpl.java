/*
 * Hands out picture objects keyed by type and ID and holds each one only through a weak reference.
 * An instance is shared while in use and can be collected afterwards. getPicture first runs
 * checkReference, which drops stale entries once the queue reports a collection, then returns the
 * cached instance or registers a new one. A second weak map caches decoded placeholder bitmaps per
 * type.
 */
package cn.galbelor.wread.background.picture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.cydevex.netlib.HttpTaskManager;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppController;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PictureManagerImpl extends HttpTaskManager implements PictureManager {
    public PictureManagerImpl() {
        super(2);
    }

    /**
     * Receives each weak reference made in getPicture once its picture is collected; only whether
     * it is non-empty is used.
     */
    private final ReferenceQueue<PictureImpl> _cleanQueue = new ReferenceQueue<PictureImpl>();
    private final HashMap<String, WeakReference<PictureImpl>> _caches = new HashMap<String, WeakReference<PictureImpl>>();
    private final HashMap<Picture.Type, WeakReference<Bitmap>> _defaultBitmaps = new HashMap<Picture.Type, WeakReference<Bitmap>>();

    /**
     * Concatenates the type ordinal and the ID, e.g. kWebPicBig (ordinal 2) with ID 45 gives
     * "245"; with seven types every ordinal is a single digit.
     */
    private static String keyWith(Picture.Type type, long picID) {
        String key = Integer.toString(type.ordinal()) + picID;
        return key;
    }

    private void checkReference() {
        WeakReference<PictureImpl> ref = (WeakReference<PictureImpl>) _cleanQueue.poll();
        if (ref != null) {
            while (_cleanQueue.poll() != null) ;

            ArrayList<String> cleanKeys = new ArrayList<String>();

            final Set<Map.Entry<String, WeakReference<PictureImpl>>> entries = _caches.entrySet();
            for (Map.Entry<String, WeakReference<PictureImpl>> entry : entries) {
                if (entry.getValue().get() == null) {
                    cleanKeys.add(entry.getKey());
                }
            }

            LogEx.i("clean count: " + cleanKeys.size());

            // Keys are removed after the scan so the map is not changed while its entry set is
            // iterated.
            for (String key: cleanKeys) {
                _caches.remove(key);
            }
        }
    }

    @Override
    public Picture getPicture(Picture.Type type, long picID) {
        checkReference();

        String key = keyWith(type, picID);
        WeakReference<PictureImpl> weakRef = _caches.get(key);
        PictureImpl ret = weakRef == null ? null : weakRef.get();
        if (ret == null) {
            ret = new PictureImpl(type, picID);
            _caches.put(key, new WeakReference<PictureImpl>(ret, _cleanQueue));
        }

        return ret;
    }

    @Override
    public Bitmap getLoadingBitmap(Picture.Type type) {
        WeakReference<Bitmap> weakRef = _defaultBitmaps.get(type);
        Bitmap ret = weakRef == null ? null : weakRef.get();
        // Only kArticleList and kPubAvatar have a placeholder resource; any other type keeps resID
        // at 0 and gets null. A cleared cached bitmap is decoded again here.
        if (ret == null) {
            int resID = 0;
            switch (type) {
                case kArticleList:
                    resID = R.drawable.default_article_pic;
                    break;
                case kPubAvatar:
                    resID = R.drawable.default_avatar_official_account;
                    break;
                default:
                    break;
            }

            if (resID != 0) {
                ret = BitmapFactory.decodeResource(AppController.instance().getResources(), resID);
                if (ret != null) {
                    _defaultBitmaps.put(type, new WeakReference<Bitmap>(ret));
                }
            }
        }
        return ret;
    }
}
