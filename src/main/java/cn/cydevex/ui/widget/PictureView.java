/*
 * An ImageView that shows a Picture's bitmap. When the bitmap isn't ready, it shows the loading
 * placeholder, registers for the download result and starts the download; on success it swaps in
 * the bitmap. It holds its listener registration only while waiting.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.cydevex.data.Picture;
import cn.cydevex.ui.Clearable;

public class PictureView extends ImageView implements Clearable, Picture.PictureDownloadListener {

	private Picture _picture;
	
	public PictureView(Context context) {
		super(context);
	}
	
	public PictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(Picture pic) {
		// Switching to another Picture first drops the listener on the old one, so the old
		// download can't overwrite this view.
		if(pic != _picture) {
			clear();
		}
		_picture = pic;
		
		// pic must be non-null.
		Bitmap bitmap = pic.getBitmap();
		if(bitmap == null) {
			setImageBitmap(pic.getLoadingFlagBitmap());
			pic.registerPictureDownloadListener(this);
			pic.download(false);
		}
		else {
			setImageBitmap(bitmap);
		}
	}
	
	public Picture getPicture() {
		return _picture;
	}
	
	@Override
	public void clear() {
		unregisterPictureDownloadListener();
	}
	
	private void unregisterPictureDownloadListener() {
		if(_picture != null) {
			_picture.unregisterPictureDownloadListener(this);
			_picture = null;
		}
	}

	@Override
	public void onPictureDownloadFinish(Picture pic, boolean res, int errCode, String tips) {
		// On failure the placeholder stays and the listener stays registered.
		if(res) {
			setImageBitmap(pic.getBitmap());
			unregisterPictureDownloadListener();
		}
	}
}
