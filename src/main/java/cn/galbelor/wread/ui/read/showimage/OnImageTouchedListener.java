/*
 * Callback a ZoomableImageView fires when its image is touched.
 */
package cn.galbelor.wread.ui.read.showimage;

public interface OnImageTouchedListener {
    public void onImageTouched();
}
