/*
 * Closes the hosting activity when the user swipes right across this layout, using a slide-out
 * animation. onInterceptTouchEvent records the raw down point and claims the gesture once a move
 * goes far enough right while staying within the vertical tolerance. onTouchEvent then finishes
 * the activity on release if the finger ended at least the minimum distance right of that down
 * point.
 */
package cn.galbelor.wread.ui.read;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import cn.galbelor.wread.R;

public class FrameLayoutInter extends FrameLayout {
    /**
     * Thresholds in pixels, scaled from the dp constants by screen density: at density 2.0 each is
     * 20 px.
     */
    private float _minDX;
    private float _minDY;
    private Context _context;

    /**
     * Raw screen coordinates of the last ACTION_DOWN seen during interception, read later by
     * onTouchEvent.
     */
    private int _downX;
    private int _downY;
    private int _moveX;
    private int _moveY;

    private static final int MIN_HORIZONTAL_DISTANCE = 10;
    private static final int MIN_VERTICAL_DISTANCE = 10;

    public FrameLayoutInter(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        float scale = context.getResources().getDisplayMetrics().density;
        _minDX = MIN_HORIZONTAL_DISTANCE * scale;
        _minDY = MIN_VERTICAL_DISTANCE * scale;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                _downX = (int)ev.getRawX();
                _downY = (int)ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                _moveX = (int)ev.getRawX();
                _moveY = (int)ev.getRawY();
                // dx keeps its sign so only rightward moves count, while dy is taken as absolute.
                // With 20 px thresholds, dx=25 and dy=-5 intercepts, but dx=-25 does not.
                int dx = _moveX - _downX;
                int dy = _moveY - _downY;
                if(dx >= _minDX && Math.abs(dy) < _minDY) {
                    ret = true;
                }
                break;
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                // Measured from the down point recorded in onInterceptTouchEvent.
                if (event.getRawX() - _downX >= _minDX) {
                    ((Activity)_context).finish();
                    ((Activity)_context).overridePendingTransition(0, R.anim.base_slide_right_out);
                }
                break;
        }
        // Consuming every event keeps this view receiving the gesture through ACTION_UP.
        return true;
    }
}
