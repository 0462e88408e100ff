/*
 * Serves shared PictureImpl objects and keeps the decoded bitmaps in memory, and also acts as the
 * HttpTaskManager that runs their downloads. PictureImpl objects and their bitmaps are held
 * through weak references keyed by type ordinal plus picture key, so callers asking for the same
 * picture get the same object while it is still strongly held. Bundled resource bitmaps are held
 * in a separate soft-reference table keyed by resource ID. Map entries whose referents were
 * collected are swept out lazily on the next lookup, when the matching reference queue shows a
 * collection.
 */
package cn.galbelor.wread.background.picture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import cn.cydevex.data.Picture;
import cn.cydevex.netlib.HttpTaskManager;
import cn.cydevex.util.FormatUtils;
import cn.cydevex.util.LogEx;
import cn.cydevex.util.StringUtil;
import cn.cydevex.util.image.Util;
import cn.galbelor.wread.background.AppController;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PictureManager extends HttpTaskManager{
	/**
	 * Weak references to pictures are enqueued here once collected, which tells checkReference
	 * that mPicCaches has dead entries.
	 */
	private final ReferenceQueue<PictureImpl> mPicCleanQueue = new ReferenceQueue<PictureImpl>();
    private final HashMap<String, WeakReference<PictureImpl>> mPicCaches = new HashMap<String, WeakReference<PictureImpl>>();

    private final ReferenceQueue<Bitmap> mBitmapCleanQueue = new ReferenceQueue<Bitmap>();
    private final HashMap<String, WeakReference<Bitmap>> mBitmapCaches = new HashMap<String, WeakReference<Bitmap>>();
    
    /**
     * Soft references, so resource placeholders are kept longer than the weakly held decoded
     * bitmaps.
     */
    private final SparseArray<SoftReference<Bitmap>> mResBitmaps = new SparseArray<SoftReference<Bitmap>>();
    
    public PictureManager() {
    	super(2);
	}
    
    /**
     * Prefixes the key with the type ordinal; for example kAvatar (ordinal 1) with ID 42 gives
     * "142".
     */
    private static String keyWith(PictureImpl.Type type, String picKey) {
        return Integer.toString(type.ordinal()) + picKey;
    }
    
    /**
     * A single poll decides whether to sweep at all. If anything was enqueued, the rest of the
     * queue is drained and every map entry with a cleared referent is removed in one pass. Keys
     * are collected first and removed afterwards, because removing while iterating entrySet would
     * break the iterator.
     */
    private static void checkReference(ReferenceQueue cleanQueue, HashMap caches) {
        final Reference hadCleanRef = cleanQueue.poll();
        if(null != hadCleanRef) {
            while(cleanQueue.poll() != null) {}
            final ArrayList<Object> cleanKeys = new ArrayList<Object>();
            final Set<Map.Entry<Object,Reference>> entries = caches.entrySet();
            for (Map.Entry<Object,Reference> entry : entries) {
                if(null == entry.getValue().get()) {
                    cleanKeys.add(entry.getKey());
                }
            }
            for(Object k : cleanKeys) {
                caches.remove(k);
            }
        }
    }
    public Picture getPicture(PictureImpl.Type type, long picID) {
        checkReference(mPicCleanQueue, mPicCaches);
        
        final String key = keyWith(type, Long.toString(picID));
        Reference<PictureImpl> picRef = mPicCaches.get(key);
        PictureImpl pic = null == picRef ? null : picRef.get();
        if(null == pic) {
            pic = new PictureImpl(type, picID);
            // Registered with the clean queue, so the entry is swept after this picture is
            // collected.
            mPicCaches.put(key, new WeakReference<PictureImpl>(pic, mPicCleanQueue));
        }
        return pic;
    }

    public Picture getPicture(String uri) {
    	checkReference(mPicCleanQueue, mPicCaches);
    	
    	// The first 16 hex characters of the URI's MD5 become the picture key, matching the file
    	// name used by PictureImpl.getCachePath.
    	String picKey = StringUtil.toMD5Hex(uri).substring(0, 16);
    	
        String key = keyWith(PictureImpl.Type.kPicWithUri, picKey);
        Reference<PictureImpl> picRef = mPicCaches.get(key);
        PictureImpl pic = null == picRef ? null : picRef.get();
        if(null == pic) {
            pic = new PictureImpl(uri, picKey);
            mPicCaches.put(key, new WeakReference<PictureImpl>(pic, mPicCleanQueue));
        }
        return pic;
    }
    
    public Bitmap getResBitmap(int resID) {
        Reference<Bitmap> ref = mResBitmaps.get(resID);
        Bitmap bitmap = null != ref ? ref.get() : null;
        // Resource ID 0 is never decoded and gives null.
        if (null == bitmap && 0 != resID) {
            bitmap = BitmapFactory.decodeResource(AppController.instance().getResources(), resID);
            if (null != bitmap) {
                // Only successful decodes are stored, so a failed decode is tried again on the
                // next call.
                mResBitmaps.put(resID, new SoftReference<Bitmap>(bitmap));
            }
        }
        return bitmap;
    }
    
    Bitmap getBitmapFromCache(PictureImpl.Type type, String picKey) {
    	checkReference(mBitmapCleanQueue, mBitmapCaches);
    	String key = keyWith(type, picKey);
        Reference<Bitmap> picRef = mBitmapCaches.get(key);
        return null == picRef ? null : picRef.get();
    }
    
    /**
     * An existing entry for the same key is replaced.
     */
    void putBitmapToCache(PictureImpl.Type type, String picKey, Bitmap bitmap) {
    	String key = keyWith(type, picKey);
    	mBitmapCaches.put(key, new WeakReference<Bitmap>(bitmap, mBitmapCleanQueue));
    }
    
    /**
     * Logs, for each cache, the number of map entries against the number still alive; for the two
     * bitmap caches it also logs the total byte size of the live bitmaps.
     */
    public void logCacheDetail() {
        int n = 0;
        for (Reference p : mPicCaches.values()) {
            if (null != p.get()) {
                ++n;
            }
        }
        LogEx.d("mPicCaches.size: " + mPicCaches.size() + ", pic cache count: " + n);
        
        n = 0;
        int size = 0;
        for (Reference<Bitmap> b : mBitmapCaches.values()) {
            if (b.get() != null) {
                ++n;
                size += Util.getBitmapSize(b.get());
            }
        }
        
        LogEx.d("mBitmapCaches.size(): " + mBitmapCaches.size() + ", bitmapCacheCount: " + n + ", totalBitmapCacheSize: " + FormatUtils.formatBytesToMB(size));
        
        n = 0; 
        size = 0;
        for (int i = 0; i < mResBitmaps.size(); ++i) {
            Reference<Bitmap> ref = mResBitmaps.valueAt(i);
            if (ref.get() != null) {
                ++n;
                size += Util.getBitmapSize(ref.get());
            }
        }
        LogEx.d("mResBitmaps.size(): " + mResBitmaps.size() + ", resCacheCount: " + n + ", totalResCacheSize: " + FormatUtils.formatBytesToMB(size));
        
    }

    public void clearBitmapCache() {
    	while(mBitmapCleanQueue.poll() != null);
    	
        for (Reference<Bitmap> ref : mBitmapCaches.values()) {
            if (ref.get() != null) {
                // Every still-reachable bitmap is recycled here, as well as dropped from the map.
                ref.get().recycle();
                ref.clear();
            }
        }
        mBitmapCaches.clear();
        // Resource bitmaps are recycled as well, so getResBitmap decodes them again on the next
        // request.
        for (int i = 0; i < mResBitmaps.size(); ++i) {
            Reference<Bitmap> ref = mResBitmaps.valueAt(i);
            if (ref.get() != null) {
                ref.get().recycle();
                ref.clear();
            }
        }
        mResBitmaps.clear();
    }
}
