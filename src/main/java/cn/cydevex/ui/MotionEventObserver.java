/*
 * Turns touches on the view passed to the constructor into click callbacks, with pressed-state
 * feedback. A click fires on release only if the finger stayed inside the view's measured bounds
 * since the down event. inView carries that state through one gesture.
 */
package cn.cydevex.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;

public class MotionEventObserver implements OnTouchListener {
	private boolean inView;
	private OnClickListener onClickListener;

	public MotionEventObserver(View v) {
		v.setOnTouchListener(this);
	}

	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		// With no click listener set, nothing is consumed, so the view's own touch handling
		// applies.
		if (onClickListener != null) {
			ret = true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				inView = true;
				v.setPressed(true);
				break;
			case MotionEvent.ACTION_MOVE:
				if (inView) {
					// Leaving the bounds, for example x 120 on a 100px-wide view, drops the press
					// for the rest of the gesture even if the finger moves back.
					if (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getMeasuredWidth()
							|| event.getY() > v.getMeasuredHeight()) {
						inView = false;
						v.setPressed(false);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (inView) {
					v.setPressed(false);
					onClickListener.onClick(v);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				inView = false;
				v.setPressed(false);
				break;
			case MotionEvent.ACTION_OUTSIDE:
				inView = false;
				v.setPressed(false);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			}
		}
		return ret;
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
}
