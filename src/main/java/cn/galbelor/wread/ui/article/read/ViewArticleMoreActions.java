/*
 * An overlay panel with a night-mode toggle and four font-size buttons that stays in step with
 * AppAttriManager. The constructor inflates the layout, sets the selected states and colors from
 * the current skin and font mode, and registers for skin changes before starting hidden. show adds
 * the panel to the activity's rootView frame only while it is GONE, and dismiss removes it only
 * while it is VISIBLE, so visibility also records whether it is attached. A tap outside the inner
 * container closes the panel. Each click stores the choice through AppAttriManager and reports an
 * analytics event.
 */
package cn.galbelor.wread.ui.article.read;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;

public class ViewArticleMoreActions extends FrameLayout implements View.OnClickListener,
		AppAttriManager.OnChangeSkinModeListener {
	
	private Context _context;
	private AppAttriManager _appAttriManager;

	private View vNightMode;
	private TextView[] tvFontSize;
	private View viewContainer;
	private View divide1;
	private View divide2;
	private View divide3;
	private TextView tvNightMode; 
	private TextView tvFontMode; 
	private LinearLayout linearFonts; 
	
	public ViewArticleMoreActions(Context context) {
		super(context);
		_context = context;
		commetInit();
	}
	
	/**
	 * Order matters: the layout must be inflated before getViews looks up its children, and
	 * getData must set _appAttriManager before refreshViewFlag, registerListeners and
	 * changeSkinModeTo read it.
	 */
	private void commetInit(){
		LayoutInflater.from(_context).inflate(R.layout.view_article_more_actions, this);
		getData();
		getViews();
		refreshViewFlag();
		registerListeners();
		
		changeSkinModeTo(_appAttriManager.getCurrentSkinMode());
		// Starting GONE is what lets the first show() pass its visibility check and attach the
		// panel.
		this.setVisibility(View.GONE);
	}
	
	private void getData() {
		_appAttriManager = AppInstances.getAppAttriManager();
	}

	private void getViews() {
		vNightMode = findViewById(R.id.vNightMode);
		// Slot i stands for font mode i+1 (small 1, middle 2, big 3, huge 4), the same numbers
		// onClick passes to changeDataFontMode.
		tvFontSize = new TextView[4];
		tvFontSize[0] = (TextView)findViewById(R.id.tvFontSmall);
		tvFontSize[1] = (TextView)findViewById(R.id.tvFontMiddle);
		tvFontSize[2] = (TextView)findViewById(R.id.tvFontBig);
		tvFontSize[3] = (TextView)findViewById(R.id.tvFontHuge);
		viewContainer = findViewById(R.id.viewContainer);
		divide1 = findViewById(R.id.divide1);
		divide2 = findViewById(R.id.divide2);
		divide3 = findViewById(R.id.divide3);
		tvNightMode = (TextView)findViewById(R.id.tvNightMode);
		tvFontMode = (TextView)findViewById(R.id.tvFontMode);
		linearFonts = (LinearLayout)findViewById(R.id.linearFonts);
	}
	
	/**
	 * Public so callers can resync the panel with stored settings. Font mode 3 selects only
	 * tvFontSize[2]. A mode outside 1 to 4 leaves no button selected.
	 */
	public void refreshViewFlag(){
		AppAttriManager.SkinModeType skinType = _appAttriManager.getCurrentSkinMode();
		int fontMode = _appAttriManager.getCurrentDataFontMode();
		
		if(skinType == AppAttriManager.SkinModeType.Night){
			vNightMode.setSelected(true);
		}else{
			vNightMode.setSelected(false);
		}
		
		for(int i=0;i<4;i++){
			if(fontMode == (i + 1)){
				tvFontSize[i].setSelected(true);
			}else{
				tvFontSize[i].setSelected(false);
			}
		}
	}
	
	private void registerListeners() {
		for(TextView tv : tvFontSize){
			tv.setOnClickListener(this);
		}
		vNightMode.setOnClickListener(this);
		// After this call, AppAttriManager drives changeSkinModeTo whenever the skin changes, so
		// the panel recolors itself even while hidden.
		_appAttriManager.registerOnChangeSkinModeListener(this);
	}
	
	/**
	 * Kept so dismiss removes the panel from the same parent that show added it to.
	 */
	private FrameLayout rootView;
	public void show(Activity activity){
		rootView = (FrameLayout) activity.findViewById(R.id.rootView);
        // The visibility guard keeps the panel from being added twice. ViewGroup.addView throws
        // for a child that already has a parent.
        if(View.GONE == this.getVisibility()){
        	this.setVisibility(View.VISIBLE);
        	rootView.addView(this);
        }
	}
	public void dismiss(){
		if(this.getVisibility() == View.VISIBLE){
			this.setVisibility(View.GONE);
			rootView.removeView(this);
		}
	}
	public boolean isShowing(){
		return this.getVisibility() == View.VISIBLE;
	}

	/**
	 * Always returns true, so touches on the overlay never reach the views beneath it. An
	 * ACTION_DOWN inside the container's visible rect does nothing here, and one outside closes
	 * the panel.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			Rect rect = new Rect();
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();
			// 取得容器在屏幕上的可见区域，点在区域外则关闭
			viewContainer.getGlobalVisibleRect(rect);
			if (rect.contains(x, y)) {

			} else {
				dismiss();
			}
		}
			break;
		}
		return true;
	}
	@Override
	public void onClick(View v) {
		String tag = "";
		switch(v.getId()){
		case R.id.vNightMode:
			// changeSkin flips the mode and the toggle flips to match. The day-mode check reads
			// the mode after the change, so the event names the new state. The return skips the
			// shared report at the end.
			_appAttriManager.changeSkin();
			v.setSelected(!v.isSelected() ? true : false);
			if(_appAttriManager.currentSkinIsDayMode()){
		        UMAnalyticsHelper.reportEvent(_context, "original_article_detail", "夜间模式关闭");
			}else{
		        UMAnalyticsHelper.reportEvent(_context, "original_article_detail", "夜间模式开启");
			}
			return;
		case R.id.tvFontSmall:
			// Clearing all four buttons and then selecting the tapped one keeps exactly one size
			// selected. The stored mode number matches the slot order used by refreshViewFlag.
			for(TextView tv : tvFontSize){
				tv.setSelected(false);
			}
			v.setSelected(true);
			_appAttriManager.changeDataFontMode(1);
	        tag =  "小字号";
			break;
		case R.id.tvFontMiddle:
			for(TextView tv : tvFontSize){
				tv.setSelected(false);
			}
			v.setSelected(true);
			_appAttriManager.changeDataFontMode(2);
	        tag = "中字号";
			break;
		case R.id.tvFontBig:
			for(TextView tv : tvFontSize){
				tv.setSelected(false);
			}
			v.setSelected(true);
			_appAttriManager.changeDataFontMode(3);
	        tag =  "大字号";
			break;
		case R.id.tvFontHuge:
			for(TextView tv : tvFontSize){
				tv.setSelected(false);
			}
			v.setSelected(true);
			_appAttriManager.changeDataFontMode(4);
	        tag =  "超大字号";
			break;
			
		}
		
		// Sends one event per font tap, using the label set in the matching case.
		UMAnalyticsHelper.reportEvent(_context, "original_article_detail", tag);
	}

	/**
	 * Called by the constructor and by AppAttriManager on each skin change. The font buttons get
	 * color state lists and selector drawables, so their selected state stays visible in both
	 * skins.
	 */
	@Override
	public void changeSkinModeTo(AppAttriManager.SkinModeType skinType) {
		if(skinType == AppAttriManager.SkinModeType.Night){
			viewContainer.setBackgroundColor(getResources().getColor(R.color.bg_33));
			divide1.setBackgroundColor(getResources().getColor(R.color.text_color_gray_50));
			divide2.setBackgroundColor(getResources().getColor(R.color.text_color_gray_50));
			divide3.setBackgroundColor(getResources().getColor(R.color.text_color_gray_50));
			tvNightMode.setTextColor(getResources().getColor(R.color.text_color_gray_80));
			tvFontMode.setTextColor(getResources().getColor(R.color.text_color_gray_80));
			linearFonts.setBackgroundColor(getResources().getColor(R.color.main_blue_night));
			for(TextView tv : tvFontSize){
				tv.setTextColor(getResources().getColorStateList(R.color.tv_font_size_selector_night));
				tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bn_font_selector_night));
			}
		}else{
			viewContainer.setBackgroundColor(getResources().getColor(R.color.bg_f9));
			divide1.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
			divide2.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
			divide3.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
			tvNightMode.setTextColor(getResources().getColor(R.color.text_color_gray_22));
			tvFontMode.setTextColor(getResources().getColor(R.color.text_color_gray_22));
			linearFonts.setBackgroundColor(getResources().getColor(R.color.main_blue));
			for(TextView tv : tvFontSize){
				tv.setTextColor(getResources().getColorStateList(R.color.tv_font_size_selector));
				tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bn_font_selector));
			}
		}
		
	}

}
