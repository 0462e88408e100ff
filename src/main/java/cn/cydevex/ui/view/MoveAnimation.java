/*
 * Turns an Animation's progress into integer (dx, dy) steps sent to a MoveImp, so a view can be
 * shifted by offsets. The object listens to its own events so it can apply the final step before
 * forwarding each event to the caller's listener.
 */
package cn.cydevex.ui.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MoveAnimation extends Animation implements Animation.AnimationListener {

	private AnimationListener l;
	
	/**
	 * The caller's listener is kept here because the constructor registered this object as the
	 * superclass listener.
	 */
	@Override
	public void setAnimationListener(AnimationListener listener) {
		l = listener;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if(l!=null) {
			l.onAnimationStart(animation);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Forces the step at full progress, so the deltas sent always sum to the truncated totals.
		applyTransformation(1f, null);
		if(l!=null) {
			l.onAnimationEnd(animation);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		if(l!=null) {
			l.onAnimationRepeat(animation);
		}
	}
	
	@Override
	public void start() {
		super.start();
	}
	
	public static interface MoveImp {
		void moveView(int dx ,int dy);
	}
	float fromX, fromY;
	float toX, toY;
	MoveImp imp;
	int lastDx, lastDy;
	float dx,dy;
	
	public MoveAnimation(float fromX, float toX, float fromY, float toY, MoveImp imp) {
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
		this.imp = imp;
		dx = toX - fromX;
		dy = toY - fromY;
		lastDx = 0;
		lastDy = 0;
		super.setAnimationListener(this);
	}


	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {	
		// Progress 0 resets the running totals, so a restarted or repeated run begins from zero.
		if(interpolatedTime == 0) {
			lastDx = 0;
			lastDy = 0;
		}
		int tDx = (int) (dx * interpolatedTime);
		int tDy = (int) (dy * interpolatedTime);
		// Only the change since the last frame is sent: with dx 100, frames at 0.25 and 0.6 send
		// 25, then 35.
		imp.moveView(tDx - lastDx, tDy - lastDy);
		
		lastDx = tDx;
		lastDy = tDy;
	}
}
