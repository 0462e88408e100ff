/*
 * An alert dialog drawn as a full-size overlay view inside the activity's view with id rootView.
 * The static showDlg calls find any existing overlay by its fixed id, dismiss it and add a new
 * one, so a window holds one at a time; onBackPressed and isShowing find it the same way.
 * Visibility doubles as the attached state: show adds the view and makes it visible, dismiss hides
 * it and removes it. Confirm, cancel, back and outside taps all dismiss the dialog and tell the
 * one listener whether confirm was chosen.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.common_lib.R;
import cn.cydevex.ui.UiUtil;

public class SDAlertDlg extends FrameLayout implements View.OnClickListener {
	private ViewGroup rootView;// build in xml
	private View alertDlgFrame;// build in xml
	/**
	 * When false, back presses and outside taps leave the dialog open.
	 */
	private boolean cancelAble = true;
	private TextView title;// build in xml
	private View dividerLine;// build in xml
	private TextView textMessage;// build in xml
	private CheckBox checkBox; // build in xml
	
	private SDAlertDlgClickListener l;
	
	public static interface SDAlertDlgClickListener {
		public void onAlertDlgClicked(boolean isPositiveButton);
	}
	
	/**
	 * Attaches to the activity returned by UiUtil.getRootActivity; a layoutResId of 0 selects the
	 * default layout.
	 */
	public static SDAlertDlg showDlg(int layoutResId, String titleStr, String message, Activity activity,
										SDAlertDlgClickListener l, boolean cancelAble) {
		activity = UiUtil.getRootActivity(activity);
		SDAlertDlg dlg = getDlgView(activity);
		if(dlg != null) {
			dlg.dismiss();
		}
		dlg = new SDAlertDlg(layoutResId, titleStr, message, activity, l, cancelAble, false);
		dlg.show();
		return dlg;
	}
	
	public static SDAlertDlg showDlg(String titleStr, String message, Activity activity,
			SDAlertDlgClickListener l, boolean cancelAble) {		
		return showDlg(0, titleStr, message, activity, l, cancelAble);
	}
	
	public static SDAlertDlg showDlg(String titleStr, String message, Activity activity, SDAlertDlgClickListener l) {
		return showDlg(0, titleStr, message, activity, l, true);
	}
	
	public static SDAlertDlg showDlg(int layoutResId, String titleStr, String message, Activity activity,
			SDAlertDlgClickListener l) {		
		return showDlg(layoutResId, titleStr, message, activity, l, true);
	}
	
	public SDAlertDlg(int layoutResId, String titleStr, String message, Activity activity, SDAlertDlgClickListener l,
			boolean cancelAble, boolean showOnlyOneButton) {
		super(activity);
		LayoutInflater li = LayoutInflater.from(activity);
		// A custom layout must contain every child id looked up below, since each is used without
		// a null check.
		li.inflate(layoutResId>0?layoutResId:R.layout.view_alert_dlg, this);
		// This fixed id is how getDlgView finds the dialog again.
		setId(R.id.view_alert_dlg);
		// Starts GONE so show() treats it as not yet attached and adds it.
		setVisibility(View.GONE);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		
		rootView = getRootView(activity);
		alertDlgFrame = findViewById(R.id.alertDlgFrame);
		title = (TextView) findViewById(R.id.title);
		dividerLine = findViewById(R.id.dividerLine);
		textMessage = (TextView) findViewById(R.id.textMessage);
		checkBox = (CheckBox) findViewById(R.id.checkBox);
		checkBox.setVisibility(GONE);
		
		// Single-button mode hides cancel and its divider; cancel still gets a click listener.
		if(showOnlyOneButton) {
			findViewById(R.id.viewButtonDivider).setVisibility(View.GONE);
			findViewById(R.id.bnCancel).setVisibility(GONE);
		}
		findViewById(R.id.bnConfirm).setOnClickListener(this);
		findViewById(R.id.bnCancel).setOnClickListener(this);
		
		this.cancelAble = cancelAble;
		this.l = l;
		textMessage.setText(message);
		
		title.setText(titleStr);
		// A null title hides both the title and the line under it.
		if(titleStr == null) {
			title.setVisibility(View.GONE);
			dividerLine.setVisibility(View.GONE);
		}
	}
	
	public SDAlertDlg(Context context) {
		super(context);
	}
	
	public void setPositiveBnText(String text) {
		((TextView)findViewById(R.id.bnConfirm)).setText(text);
	}
	
	public void showCheckBox(boolean checked, String text) {
		checkBox.setChecked(checked);
		checkBox.setText(text);
		checkBox.setVisibility(VISIBLE);
	}
	
	/**
	 * Colors the inflated alertDlgRoot child rather than this frame.
	 */
	@Override
	public void setBackgroundColor(int color) {
		findViewById(R.id.alertDlgRoot).setBackgroundColor(color);
	}
	
	public boolean isShowCheckBox(){
		return checkBox.getVisibility()==VISIBLE;
	}
	
	public boolean isChecked() {
		return checkBox.isChecked();
	}
	public void setConfirmTip(String tip){
		TextView tvConfirm = (TextView) findViewById(R.id.bnConfirm);
		tvConfirm.setText(tip);
	}
	
	public void setCancelTip(String tip){
		TextView tvCancel = (TextView) findViewById(R.id.bnCancel);
		tvCancel.setText(tip);
	}
	/**
	 * Returns true whenever a dialog is showing, even a non-cancelable one, so the back press is
	 * consumed without closing it. A cancelable dialog closes and reports a negative answer.
	 */
	public static boolean onBackPressed(Activity activity) {
		boolean result = false;
		SDAlertDlg dlg = getDlgView(activity);
		if(dlg != null && dlg.isShowing()) {
			result = true;
			if(dlg.cancelAble) {
				dlg.dismiss();
				if(dlg.l != null) {
					dlg.l.onAlertDlgClicked(false);
				}
			}
		}
		return result;
	}
	
	public static boolean isShowing(Activity activity) {
		SDAlertDlg dlg = getDlgView(activity);
		return dlg != null && dlg.isShowing();
	}
	
	private static SDAlertDlg getDlgView(Activity activity) {
		ViewGroup rootView = getRootView(UiUtil.getRootActivity(activity));
		// Null when the activity has no rootView.
		return rootView==null? null:(SDAlertDlg)rootView.findViewById(R.id.view_alert_dlg);
	}
	
	private static ViewGroup getRootView(Activity activity) {
		return (ViewGroup)activity.findViewById(R.id.rootView);
	}
	
	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}
	
	/**
	 * The GONE check stops a second show() from adding the view twice.
	 */
	public void show() {
		if(View.GONE == getVisibility()) {
			setVisibility(View.VISIBLE);
			rootView.addView(this);
		}
	}
	
	public void dismiss() {
		if(getVisibility() == View.VISIBLE) {
			setVisibility(View.GONE);
			rootView.removeView(this);
		}
	}
	
	/**
	 * Returns true for every event, so touches never reach the views under the overlay. A
	 * cancelable dialog closes on a press outside alertDlgFrame's on-screen rectangle, compared in
	 * raw screen coordinates.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(cancelAble) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				Rect rect = new Rect();
				int x = (int)event.getRawX();
				int y = (int)event.getRawY();
				alertDlgFrame.getGlobalVisibleRect(rect);
				if(!rect.contains(x, y)) {
					dismiss();
					if(l != null) {
						l.onAlertDlgClicked(false);
					}
				}
			}
		}		
		return true;
	}
	@Override
	public void onClick(View v) {
		dismiss();
		if(l != null) {
			// Both buttons route here; only bnConfirm counts as positive.
			l.onAlertDlgClicked(v.getId() == R.id.bnConfirm);
		}
	}
}
