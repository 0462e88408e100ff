/*
 * Caches decoded resource bitmaps by resource id behind a lazily created singleton. loadRes
 * decodes each id once and returns the entry through retain. The cache registers itself as each
 * entry's release listener, so onReleaseBitmap can recycle and evict entries.
 */
package cn.cydevex.ui.bitmap;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class BitmapCache implements SDBitmap.SDBitmapReleaseListener {
	public static BitmapCache sInstance = null;
	public static BitmapCache instance() {
		if(sInstance == null) {
			sInstance = new BitmapCache();
		}
		return sInstance;
	}
	public static BitmapCache getInstance() {
		return sInstance;
	}
	/**
	 * Drops the singleton without recycling cached bitmaps; getInstance then returns null until
	 * instance() runs again.
	 */
	public static void release() {
		if(sInstance != null) {
			sInstance = null;
		}
	}
	private static String kTag = "bmpCache";
	private HashMap<Integer, SDBitmap> resSDBitmapHashMap = new HashMap<Integer, SDBitmap>();
	private BitmapCache() {

	}

	public void printCacheBmp() {
	}

	public SDBitmap loadRes(Resources res, Integer resId) {
		SDBitmap bit = resSDBitmapHashMap.get(resId);
		if(bit == null) {
			bit = new SDBitmap(SDBitmap.Type.kRes);
			bit.bitmap = BitmapFactory.decodeResource(res, resId);
			bit.resId = resId;
			bit.setReleaseListener(this);
			resSDBitmapHashMap.put(resId, bit);
		}
		return bit.retain();
	}

	/**
	 * Goes straight to Resources and does not touch the cache.
	 */
	public Drawable loadDrawable(Resources res, Integer resId) {
		return res.getDrawable(resId);
	}

	@Override
	public void onReleaseBitmap(SDBitmap bitmap) {
		// The bitmap is recycled and its entry removed only at a count of zero or below, so a
		// later loadRes decodes it again.
		if(bitmap.count <= 0) {
			bitmap.bitmap.recycle();
			resSDBitmapHashMap.remove(bitmap.resId);
		}
	}
}
