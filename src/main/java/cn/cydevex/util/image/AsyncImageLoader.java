/*
 * Decodes image files into downsampled, EXIF-rotated bitmaps away from the caller's thread and
 * reports each result back. loadImage packs a request into an Info and posts it to this
 * MessageThread; handleMessage decodes it, then hands the same Info to callbackHandler, whose
 * handleMessage calls the listener.
 */
package cn.cydevex.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;

import cn.cydevex.util.LogEx;
import cn.cydevex.util.MessageThread;

public class AsyncImageLoader extends MessageThread{
	
	/**
	 * Carries one request through both hops; startTime is set at construction, so the logged cost
	 * covers queueing as well as decoding.
	 */
	private static final class Info{
		String path;
		Object tag;
		int maxSideLen;
		Listener listener;
		Bitmap bitmap;
		long startTime = System.currentTimeMillis();
	}
	
	public interface Listener{
		void imageLoadFinish(Object tag, Bitmap bitmap);
	}
	
	/**
	 * Built with Handler's no-arg constructor while the loader is constructed, so listener
	 * callbacks run on that thread's Looper.
	 */
	private final CallbackHandler callbackHandler = new CallbackHandler();
	public AsyncImageLoader(){
	}
	
	private static class CallbackHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			Info info = (Info)msg.obj;
			LogEx.i("path: " + info.path + ", cost millis: " + (System.currentTimeMillis() - info.startTime));
			info.listener.imageLoadFinish(info.tag, info.bitmap);
			// The listener is called even when decoding failed and bitmap is null.
			info.bitmap = null;
		}
	}

	public void loadImage(String path, Object tag, int maxSideLen, Listener listener){
		if(path == null || listener == null){
			return;
		}
		
		Info info = new Info();
		info.path = path;
		info.tag = tag;
		info.maxSideLen = maxSideLen;
		info.listener = listener;
		
		Message msg = Message.obtain();
		msg.obj = info;
		this.sendMessage(msg);
		
	}
	
	@Override
	protected void handleMessage(Message msg) {
		Info info = (Info)msg.obj;
		
		// An unreadable file, a missing tag or any orientation other than the three rotations
		// leaves angle at 0.
		int angle = 0;
		try{
			ExifInterface exifInterface = new ExifInterface(info.path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, -1);
			if( orientation != -1)
			{
				switch(orientation)
				{
				case ExifInterface.ORIENTATION_ROTATE_90:
					angle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					angle = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					angle = 270;
					break;
				}
			}
		}catch(Exception e){
		}
		
		BitmapFactory.Options opts = new  BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		//取出图片大小
		BitmapFactory.decodeFile(info.path, opts);
		opts.inJustDecodeBounds = false;
		// For example, 4000x3000 with maxSideLen 1000 gives max(4, 3) = 4; the decoder rounds to a
		// power of two, and a value below 1 means no subsampling.
		opts.inSampleSize = Math.max(opts.outWidth / info.maxSideLen, opts.outHeight / info.maxSideLen);
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		try{
			info.bitmap = BitmapFactory.decodeFile(info.path, opts);
			info.bitmap = Util.rotateAndScale(info.bitmap, angle, info.maxSideLen, true);
		}catch (OutOfMemoryError e) {
			LogEx.e(e.toString());
		}
		
		if( info.bitmap == null )
		{
			LogEx.e("decodeFile failed, path: " + info.path);
		}
		
		Message clb = Message.obtain();
		clb.obj = info;
		this.callbackHandler.sendMessage(clb);
	}
}
