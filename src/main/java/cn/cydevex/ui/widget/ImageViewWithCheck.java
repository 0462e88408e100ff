/*
 * An ImageView that keeps a checked flag, adds state_checked to its drawable state while the flag
 * is set, and tells a listener when the flag changes. A click only checks it, so clicking again
 * never unchecks; unchecking goes through setChecked(false).
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.cydevex.common_lib.R;

/**
 * An image that is checked by a click, like a radio button, and shows state_checked in its
 * drawables. The listener hears every change, from a click or from setChecked.
 */
public class ImageViewWithCheck extends ImageView {

    private static final int[] kCheckedStateSet = {android.R.attr.state_checked};

    private boolean mChecked;
    private OnCheckedChangeListener mListener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ImageViewWithCheck button, boolean checked);
    }

    public ImageViewWithCheck(Context context) {
        super(context);
    }

    public ImageViewWithCheck(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads is_checked from XML, false by default; no listener can be set yet, so the initial
        // state causes no callback.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckableImageButton);
        mChecked = a.getBoolean(R.styleable.CheckableImageButton_is_checked, false);
        a.recycle();
        refreshDrawableState();
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // Setting the current value does nothing, so the listener hears only real changes.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
            if (mListener != null) {
                mListener.onCheckedChanged(this, checked);
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
        mListener = l;
    }

    @Override
    public boolean performClick() {
        // The checked state changes before super runs the click listener, so that listener already
        // sees it checked.
        setChecked(true);
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot, the room mergeDrawableStates needs for state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, kCheckedStateSet);
        }
        return state;
    }
}
