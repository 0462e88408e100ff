/*
 * A frame that shows a Picture's bitmap, plus a mask view that appears in any skin mode other than
 * Day when night support is requested. When the bitmap is not loaded yet it shows the loading
 * bitmap, listens for the download and swaps in the result on success. clear drops both the
 * download and skin listeners, and setData calls it when the picture changes, so the view follows
 * one picture at a time.
 */
package cn.galbelor.wread.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.cydevex.data.Picture;
import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;

public class PictureView extends FrameLayout implements Clearable, Picture.PictureDownloadListener,
        AppAttriManager.OnChangeSkinModeListener {
    private Picture _picture;
    private ImageView imgView;
    private View viewMask;

    public PictureView(Context context) {
        this(context, null, R.layout.view_picture);
    }

    public PictureView(Context context, AttributeSet attrs) {
        this(context, attrs, R.layout.view_picture);
    }

    /**
     * Subclasses pass their own layout, which must contain imgView and viewMask.
     */
    public PictureView(Context context, AttributeSet attrs, int layoutId) {
        super(context, attrs);

        init(context, layoutId);
    }


    private void init(Context context, int layoutId) {
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(layoutId, this);

        imgView = (ImageView) findViewById(R.id.imgView);
        viewMask = findViewById(R.id.viewMask);
    }

    public void setData(Picture pic, ImageView.ScaleType scaleType, boolean supportNightMode) {
        // Switching pictures first detaches from the old one, so its later download cannot
        // overwrite this view.
        if (pic != _picture) {
            clear();
        }

        _picture = pic;
        if (scaleType != null) {
            imgView.setScaleType(scaleType);
        }

        // pic is dereferenced here, so it must be non-null.
        Bitmap bitmap = pic.getBitmap();
        if (bitmap == null) {
            imgView.setImageBitmap(pic.getLoadingFlagBitmap());
            pic.registerPictureDownloadListener(this);
            pic.download(false);
        } else {
            imgView.setImageBitmap(bitmap);
        }

        // Without night support no skin listener is registered and the mask keeps its current
        // visibility.
        if (supportNightMode) {
            AppInstances.getAppAttriManager().registerOnChangeSkinModeListener(this);
            changeSkinModeTo(AppInstances.getAppAttriManager().getCurrentSkinMode());
        }
    }

    @Override
    public void clear() {
        unregisterPictureDownloadListener();
        AppInstances.getAppAttriManager().unregisterOnChangeSkinModeListener(this);
    }

    private void unregisterPictureDownloadListener() {
        if (_picture != null) {
            _picture.unregisterPictureDownloadListener(this);
            _picture = null;
        }
    }

    @Override
    public void onPictureDownloadFinish(Picture pic, boolean success, int errCode, String errDesc) {
        // On failure the loading bitmap stays shown and the listener stays registered.
        if (success) {
            imgView.setImageBitmap(pic.getBitmap());
            unregisterPictureDownloadListener();
        }
    }

    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType newMode) {
        if (AppAttriManager.SkinModeType.Day == newMode) {
            viewMask.setVisibility(GONE);
        } else {
            viewMask.setVisibility(VISIBLE);
        }
    }

    public void setMaskBackgroundRes(int resId) {
        viewMask.setBackgroundResource(resId);
    }
}
