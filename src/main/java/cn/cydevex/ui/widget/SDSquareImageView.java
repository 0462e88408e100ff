/*
 * Makes the image view square by forcing width and height to one size in onMeasure, set directly
 * rather than through the parent's drawable-based measurement.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SDSquareImageView extends SDImageView {
    public SDSquareImageView(Context context) {
        super(context);
    }

    public SDSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SDSquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        int wMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int hMode = View.MeasureSpec.getMode(heightMeasureSpec);

        // When one mode is UNSPECIFIED, its size is ignored and the other side is copied;
        // otherwise the smaller size wins. Example: width EXACTLY 300 with height AT_MOST 500
        // measures 300x300, and width UNSPECIFIED with height EXACTLY 200 gives 200x200.
        if(wMode != hMode) {
            if (wMode == View.MeasureSpec.UNSPECIFIED) {
                w = h;
            } else if (hMode == View.MeasureSpec.UNSPECIFIED) {
                h = w;
            } else {
                if (w > h) {
                    w = h;
                } else {
                    h = w;
                }
            }
        } else{
            if(w > h){
                w = h;
            } else{
                h = w;
            }
        }

        setMeasuredDimension(w, h);
    }
}
