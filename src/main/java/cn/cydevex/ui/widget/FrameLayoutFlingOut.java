/*
 * Finishes the hosting Activity when the user swipes right fast enough. onInterceptTouchEvent
 * records where and when the press began, then takes over once the drag is mostly horizontal and
 * rightward. onTouchEvent judges the speed at release. The context must be an Activity.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import cn.cydevex.common_lib.R;
import cn.cydevex.util.LogEx;

public class FrameLayoutFlingOut extends FrameLayout {

	private static final int MIN_HORIZONTAL_DISTANCE = 10;
	private static final int MIN_VERTICAL_DISTANCE = 10;

	private Context _context;
	private int _downX, _downY, _moveX, _moveY;
	private float _density, _minDX, _minDY;
	private long _startT;

	public FrameLayoutFlingOut(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		_density = context.getResources().getDisplayMetrics().density;
		// Both thresholds are 10 dp, converted to pixels.
		_minDX = MIN_HORIZONTAL_DISTANCE * _density;
		_minDY = MIN_VERTICAL_DISTANCE * _density;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_downX = (int) ev.getRawX();
			_downY = (int) ev.getRawY();
			_startT = System.currentTimeMillis();
			
			break;
		case MotionEvent.ACTION_MOVE:
			_moveX = (int) ev.getRawX();
			_moveY = (int) ev.getRawY();
			int dx = _moveX - _downX;
			int dy = _moveY - _downY;
			// Intercepts only a rightward move of at least 10 dp while vertical drift stays under
			// 10 dp. Leftward and vertical drags stay with the children.
			if(dx >= _minDX && Math.abs(dy) < _minDY) {
				return true;
			}

			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_UP:
			int dx = (int) event.getRawX() - _downX;
			long costT = System.currentTimeMillis() - _startT;
			
			LogEx.i("dx: " + dx + ", costT: " + costT + ", density: " + _density);
			// Distance times 3 must exceed elapsed milliseconds times the square root of density:
			// at density 4 and 300 ms, dx must exceed 200 px.
			if(dx * 3 > costT * Math.sqrt(_density)) {
				((Activity)_context).finish();
				((Activity)_context).overridePendingTransition(0, R.anim.base_slide_right_out);
			}
			break;
		}
		// Returning true keeps the gesture's later events, including ACTION_UP, coming here.
		return true;
	}
}
