/*
 * Builds a popup dialog in stages and shows it centered over a parent view. setView,
 * setPositiveButton and setNegativeButton only store parts. createDlg assembles them once into the
 * vertical RootLayout, and show works only after that. The isCreated flag splits these two phases:
 * before creation the setters and createDlg return true; after it they return false and change
 * nothing, while show returns false until creation. RootLayout handles the back key itself and
 * reads cancelAble on every key event.
 */
package cn.cydevex.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.cydevex.common_lib.R;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.LogEx;

//自定义对话框类，对话框构建成功后无法修改
public class CustomDialog extends PopupWindow {
	private RootLayout mLayout = null;
	private View mCustomView = null;
	private Button mBtnPositive = null;
	private Button mBtnNegative = null;
	/**
	 * Read on every key event by RootLayout, so changing it through setCancelAble still takes
	 * effect after the dialog is shown.
	 */
	private boolean cancelAble = true;
	/**
	 * Set only by createDlg; from then on the setters and createDlg return false, and show starts
	 * working.
	 */
	private boolean isCreated = false;
	private Context mContext = null;
	
	private class RootLayout extends LinearLayout {
		public RootLayout(Context context) {
			super(context);
		}
		/**
		 * The first back press (repeat count 0) starts tracking, and only the matching release
		 * dismisses the dialog. A held, repeated or canceled press does not close it.
		 */
		public boolean dispatchKeyEvent(KeyEvent event) {
			// When not cancelable, every key is reported unhandled without calling super, so child
			// views receive no key events either.
			if(cancelAble == false) {
				return false;
			} else {
				try {
					if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						KeyEvent.DispatcherState state = getKeyDispatcherState();
						if(event.getAction() == KeyEvent.ACTION_DOWN&&event.getRepeatCount() == 0) {
							state.startTracking(event, this);
							return true;
						} else if(event.getAction() == KeyEvent.ACTION_UP
								&&(state == null || state.isTracking(event))
								&&!event.isCanceled()) {
							dismiss();
							return true;
						}
					}
				} catch(Exception e) {
					LogEx.e(e.toString());
				}
				// Keys other than back, and back events that match neither branch, take the normal
				// dispatch path.
				return super.dispatchKeyEvent(event);
			}
		}
	}

	public CustomDialog(Context context) {
		super(context);
		mContext = context;
		mLayout = new RootLayout(context);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setLayoutParams(
				new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));
		setBackgroundDrawable(null);
		setAnimationStyle(R.style.custom_menu_animation);
		setContentView(mLayout);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);

	}

	public boolean setView(View view) {
		boolean ret = false;
		if(isCreated == false) {
			ret = true;
			mCustomView = view;
		}
		return ret;
	}
	
	public boolean setPositiveButton(CharSequence title, final OnClickListener listener) {
		boolean ret = false;
		if(isCreated == false) {
			ret = true;
			mBtnPositive = new Button(mContext);
			// Width 0 with weight 1 makes both buttons split the 45dp row equally, or lets a
			// single button fill it.
			mBtnPositive.setLayoutParams(new LinearLayout.LayoutParams(
					0, LayoutParams.MATCH_PARENT, 1));
			mBtnPositive.setBackgroundResource(R.drawable.btn_70_selector);
			mBtnPositive.setText(title);
			mBtnPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidPlatformUtil.spToPx(10, mContext));
			mBtnPositive.setTextColor(Color.WHITE);
			// The dialog is dismissed before the caller's listener runs.
			mBtnPositive.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dismiss();
					listener.onClick(v);
				}
			});
		}
		return ret;
	}

	public boolean setNegativeButton(CharSequence title, final OnClickListener listener) {
		boolean ret = false;
		if(isCreated == false) {
			ret = true;
			mBtnNegative = new Button(mContext);
			mBtnNegative.setLayoutParams(new LinearLayout.LayoutParams(
					0, LayoutParams.MATCH_PARENT, 1));
			mBtnNegative.setBackgroundResource(R.drawable.btn_70_selector);
			mBtnNegative.setText(title);
			mBtnNegative.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidPlatformUtil.spToPx(10, mContext));
			mBtnNegative.setTextColor(Color.WHITE);
			// Same dismiss-then-notify order as the positive button.
			mBtnNegative.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dismiss();
					listener.onClick(v);
				}
			});
		}
		return ret;
	}

	public void setCancelAble(boolean is_cancelable) {
		cancelAble = is_cancelable;
	}

	protected View createHorizontalDivider() {
		View v_divider = new View(mContext);
		v_divider.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				AndroidPlatformUtil.dpToPx(1, mContext)));
		v_divider.setBackgroundResource(R.color.white_50);
		return v_divider;
	}
	
	protected View createVerticalDivider() {
		View v_divider = new View(mContext);
		v_divider.setLayoutParams(new LinearLayout.LayoutParams(
				AndroidPlatformUtil.dpToPx(1, mContext),
				LayoutParams.MATCH_PARENT));
		v_divider.setBackgroundResource(R.color.white_50);
		return v_divider;
	}
	
	/**
	 * Adds views top to bottom: a divider, the custom view if set, and another divider. A button
	 * row and a closing divider follow only when at least one button exists. With both buttons the
	 * row is positive, a 1dp vertical divider, then negative. With only the negative button the
	 * vertical divider is skipped because the row is still empty.
	 */
	public boolean createDlg() {
		boolean ret = false;
		if(isCreated == false) {
			ret = true;
			mLayout.addView(createHorizontalDivider());
			if(mCustomView != null) {
				mLayout.addView(mCustomView);
			}
			mLayout.addView(createHorizontalDivider());
			
			LinearLayout btn_layout = new LinearLayout(mContext);
			btn_layout.setOrientation(LinearLayout.HORIZONTAL);
			btn_layout.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					AndroidPlatformUtil.dpToPx(45, mContext)));
			if(mBtnPositive != null) {
				btn_layout.addView(mBtnPositive);
			}
			if(mBtnNegative != null) {
				if(btn_layout.getChildCount() > 0) {
					btn_layout.addView(createVerticalDivider());
				}
				btn_layout.addView(mBtnNegative);
			}
			if(btn_layout.getChildCount() > 0) {
				mLayout.addView(btn_layout);
				mLayout.addView(createHorizontalDivider());
			}
			isCreated = true;
		}
		return ret;
	}

	public boolean show(View parent) {
		boolean ret = false;
		if(isCreated == true) {
			ret = true;
			// Focus is enabled before showing so the popup window receives key events, which
			// RootLayout needs for its back handling.
			setFocusable(true);
			showAtLocation(parent, Gravity.CENTER, 0, 0);
		}
		return ret;
	}
}
