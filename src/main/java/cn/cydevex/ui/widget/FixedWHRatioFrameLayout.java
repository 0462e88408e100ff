/*
 * Measures itself with height set to width divided by a ratio, taken from the FixedWHRatio XML
 * attribute or from setWHRatio. Every child is given exactly that size.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.cydevex.common_lib.R;

public class FixedWHRatioFrameLayout extends FrameLayout {

	private float whRatio = 1f;

	public FixedWHRatioFrameLayout(Context context) {
		super(context);
	}

	public FixedWHRatioFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initByAttr(attrs);
	}

	public FixedWHRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initByAttr(attrs);
	}
	
	private void initByAttr(AttributeSet attrs) {
		if(attrs != null) {
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FixedWHRatio);
			// The ratio is the styleable's attribute at index 0; when it is absent the default 1
			// gives a square.
			whRatio = typedArray.getFloat(0, 1.0f);
			typedArray.recycle();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		
		int destWidth, destHeight;
		destWidth = widthSize;
		// Only the width spec's size is used: width 600 with ratio 1.5 gives height 400. The
		// height spec is not consulted.
		destHeight = (int) (widthSize / whRatio);
		// EXACTLY specs make each child fill the whole box.
		measureChildren(View.MeasureSpec.makeMeasureSpec(destWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(destHeight, View.MeasureSpec.EXACTLY));
		setMeasuredDimension(destWidth, destHeight);
	}
	
	public void setWHRatio(float ratio) {
		whRatio = ratio;
		// requestLayout applies the new ratio at the next measure pass.
		requestLayout();
	}
}
