/*
 * Page view for the picture pager: it inflates the zoom layout and shows one Picture in a
 * ZoomableImageView. setPicture shows the bitmap at once if the picture is downloaded; otherwise
 * it shows a placeholder, registers itself and starts the download. onPictureDownloadFinish
 * unregisters, then swaps in the bitmap or toasts the failure tips. A touch on the image finishes
 * the hosting activity, so the view must be built with an Activity as its context.
 */
package cn.galbelor.wread.ui.read.showimage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.picture.Picture;
import cn.galbelor.wread.background.utils.ToastUtil;

/**
 * 查看图片的页面
 */
public class ViewZoomAndCover extends FrameLayout implements Picture.PictureDownloadListener, View.OnClickListener,OnImageTouchedListener {
    private Context _context;
    private ZoomableImageView zoomableImageView;

    /**
     * Placeholder decoded from resources for each instance, shown until a download finishes.
     */
    private Bitmap _defaultBitmap;

    public ViewZoomAndCover(Context context) {
        super(context);
        _context = context;
        commetInit();
    }

    private void commetInit() {
        LayoutInflater.from(_context).inflate(R.layout.zoom_image_layout, this);
        zoomableImageView = (ZoomableImageView) findViewById(R.id.zoom_image_view);
        // Routes image touches to onImageTouched, which closes the activity.
        zoomableImageView.setOnImageTouchedListener(this);

        _defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_article_pic);
    }

    /**
     * 给他相应的图片
     *
     * @param pic
     */
    public void setPicture(Picture pic) {
        if (pic.isDownloaded()) {
            zoomableImageView.setImageBitmap(pic.getBitmap());
        } else {
            zoomableImageView.setImageBitmap(_defaultBitmap);
            // Registered before the download starts so its completion callback reaches this view.
            pic.registerPictureDownloadListener(this);
            pic.download(true);
        }
    }

    @Override
    public void onPictureDownloadFinish(Picture pic, boolean res, String tips) {
        // Unregisters first, on success and failure alike, so the picture stops holding this view.
        pic.unregisterPictureDownloadListener(this);
        if (res) {
            zoomableImageView.setImageBitmap(pic.getBitmap());
        } else {
            ToastUtil.showLENGTH_SHORT(tips);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zoom_image_view:
                ToastUtil.showLENGTH_SHORT("点击了图片");
                break;
        }
    }

    /**
     * The cast needs an Activity context; the pager builds this view with its hosting activity.
     */
    @Override
    public void onImageTouched() {
        ((Activity)_context).finish();
    }
}
