/*
 * Shows one zoomable image for a Picture inside a pager page. A Picture that is already downloaded
 * is shown at once. Otherwise a spinning progress image appears, this view registers as the
 * download listener and starts the download, and the finish callback swaps in the bitmap or toasts
 * the tips. clear drops the listener and the picture, and setPicture calls it first, so a reused
 * view stops listening to its previous picture.
 */
package cn.galbelor.wread.ui.article.read.showimage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.cydevex.data.Picture;
import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.utils.ToastUtil;

import uk.co.senab.photoview.PhotoView;

public class ViewZoomAndCover extends FrameLayout implements Picture.PictureDownloadListener, Clearable {

	private Context _context;
	private PhotoView photoView;
	private ImageView imageProgress;
	private RotateAnimation animation;

	public ViewZoomAndCover(Context context) {
		super(context);
		_context = context;
		commetInit();
	}

	private void commetInit() {
		LayoutInflater.from(_context).inflate(R.layout.zoom_image_layout, this);
		photoView = (PhotoView) findViewById(R.id.zoom_image_view);
		imageProgress = (ImageView) findViewById(R.id.imageProgress);
		buildAni();
	}

	/**
	 * One full turn around the image center every 1500 ms at constant speed, repeating until
	 * hideAni clears it.
	 */
	private void buildAni() {
		animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(1500);
		animation.setRepeatCount(Animation.INFINITE);
	}

	private void showAni() {
		imageProgress.setVisibility(View.VISIBLE);
		imageProgress.startAnimation(animation);
	}

	private void hideAni() {
		// INVISIBLE keeps the spinner's layout space, so the page layout does not shift.
		imageProgress.setVisibility(View.INVISIBLE);
		imageProgress.clearAnimation();
	}

	private Picture _pic;

	public void setPicture(Picture pic) {
		clear();
		_pic = pic;
		if (pic.isDownloaded()) {
			hideAni();
			photoView.setImageBitmap(pic.getBitmap());
		} else {
			showAni();
			// Clears any bitmap left over from an earlier picture while the new one downloads.
			photoView.setImageBitmap(null);
			pic.registerPictureDownloadListener(this);
			pic.download(true);
		}
	}

	@Override
	public void onPictureDownloadFinish(Picture pic, boolean res, int code, String tips) {
		if (_pic == pic) { // 保证是当前需要的图
			hideAni();
			// Unregistering on the first result means each download finish is handled only once by
			// this view.
			pic.unregisterPictureDownloadListener(this);
			if (res) {
				photoView.setImageBitmap(pic.getBitmap());
			} else {
				ToastUtil.showLENGTH_SHORT(tips);
			}
		}
	}

	@Override
	public void clear() {
		if (_pic != null) {
			_pic.unregisterPictureDownloadListener(this);
			_pic = null;
		}
	}
}
