/*
 * Header view for a pull-to-refresh list. It inflates a layout holding a tip text, an arrow image
 * and a spinning image, and turns each State passed to setState into text, visibility and rotation
 * changes. The state set last is kept, so a move from release-to-refresh back to dragging can play
 * the arrow's reverse flip. setNotifyTip can replace the tip texts, and new texts show at the next
 * state change.
 */
package cn.cydevex.ui.widget.headfooterlistview.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.common_lib.R;

public class ViewRefreshHeader extends LinearLayout implements RefreshHeaderBase {

	private ImageView arrowImageView;
	private TextView tipsTextview;
	private ImageView imgRefresh;
	private RotateAnimation refreshingAni;
	private RotateAnimation arrowAnimation;
	private RotateAnimation arrowReverseAnimation;
	/**
	 * Starts hidden. setState reads this before overwriting it, so it holds the state that was set
	 * last.
	 */
	private State state = State.kStateHide;
	private String mPullDownTip = "下拉刷新";
	private String mReleaseTip = "松开刷新";
	private String mRefreshingTip = "加载中...";

	public ViewRefreshHeader(Context context){
		super(context);
		init(context);
	}

	public ViewRefreshHeader(Context context,AttributeSet set){
		super(context,set);
		init(context);
	}

	private void init(Context context){
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater)context.getSystemService(infService);
		// attachToRoot is true, so the inflated children are added straight to this LinearLayout
		// and the findViewById calls below can find them.
		li.inflate(R.layout.view_refresh_list_header, this,true);
		
		tipsTextview = (TextView) findViewById(R.id.head_tipsTextView);
		arrowImageView = (ImageView) findViewById(R.id.head_arrowImageView);
		imgRefresh = (ImageView) findViewById(R.id.imgRefreshing);
		
		arrowImageView.setMinimumWidth(70);
		arrowImageView.setMinimumHeight(50);
		
		// Flips the arrow 180 degrees about its centre. fillAfter keeps it flipped after the 250
		// ms run, and the reverse animation turns it back in 200 ms.
		arrowAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		arrowAnimation.setInterpolator(new LinearInterpolator());
		arrowAnimation.setDuration(250);
		arrowAnimation.setFillAfter(true);
		arrowReverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		arrowReverseAnimation.setInterpolator(new LinearInterpolator());
		arrowReverseAnimation.setDuration(200);
		arrowReverseAnimation.setFillAfter(true);
		
		// One full turn per second, repeated until onRefreshComplete clears it.
		refreshingAni = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		refreshingAni.setInterpolator(new LinearInterpolator());
		refreshingAni.setDuration(1000);
		refreshingAni.setRepeatCount(Animation.INFINITE);
		
		// ViewGroups skip their own drawing by default, and this turns drawing back on.
		setWillNotDraw(false);
	}

	@Override
	public void setState(State state) {
		switch (state) {
		case kStateDragToRefresh:
			// The reverse flip plays only when coming back from release-to-refresh, where
			// fillAfter left the arrow flipped.
			onPushToRefresh(this.state == State.kStateReleaseToRefresh);
			break;
		case kStateReleaseToRefresh:
			onReleaseToRefresh();
			break;
		case kStateRefreshing:
			onRefreshing();
			break;
		case kStateHide:
			onRefreshComplete();
			break;
		default:
			break;
		}
		// Stored after the handler runs, so onPushToRefresh can still compare against the previous
		// state.
		this.state = state;
	}
	
	private void onPushToRefresh(boolean isBack){
		tipsTextview.setVisibility(VISIBLE);
		arrowImageView.clearAnimation();
		arrowImageView.setVisibility(VISIBLE);
		if(isBack){
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(arrowReverseAnimation);
			tipsTextview.setText(mPullDownTip);
		}else{
			tipsTextview.setText(mPullDownTip);
		}		
	}
	
	private void onReleaseToRefresh(){
		tipsTextview.setVisibility(VISIBLE);
		arrowImageView.clearAnimation();
		arrowImageView.startAnimation(arrowAnimation);
		tipsTextview.setText(mReleaseTip);
	}
	
	private void onRefreshing(){
		arrowImageView.clearAnimation();
		// The arrow gives way to the spinner, and onPushToRefresh makes it visible again.
		arrowImageView.setVisibility(GONE);
		tipsTextview.setText(mRefreshingTip);
		imgRefresh.setVisibility(VISIBLE);
		imgRefresh.startAnimation(refreshingAni);
	}
	
	private void onRefreshComplete(){
		arrowImageView.clearAnimation();
		tipsTextview.setText(mPullDownTip);
		imgRefresh.clearAnimation();
		// INVISIBLE rather than GONE keeps the spinner's space in the layout.
		imgRefresh.setVisibility(INVISIBLE);
	}

	@Override
	public State getState() {
		return state;
	}
	
	/**
	 * Only replaces the stored strings. The visible text changes at the next setState.
	 */
	public void setNotifyTip(String pullDownTip,String releaseTip,String refreshingTip){
		mPullDownTip = pullDownTip;
		mReleaseTip = releaseTip;
		mRefreshingTip = refreshingTip;
	}

}
