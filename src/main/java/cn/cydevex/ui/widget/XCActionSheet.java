/*
 * Presents a full-screen sheet of text items over the view returned by UiUtil.getRootView. It is
 * shown through the static show methods and removed by a back press, a tap outside the item
 * container or an item click. The sheet is found again by its fixed id, and show removes any sheet
 * already present before adding the new one, so one sheet is attached at a time. Presence in the
 * root view is the only record that the sheet is showing. Clicks report the item's text, so
 * duplicate strings cannot be told apart.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.common_lib.R;
import cn.cydevex.ui.UiUtil;
import cn.cydevex.util.AndroidPlatformUtil;

import java.util.ArrayList;

public class XCActionSheet extends FrameLayout implements View.OnClickListener {

	private Activity mActivity;
	private View layoutRoot;
	private ViewGroup vgActionContainer;
	private ArrayList<TextView> tvItems = new ArrayList<TextView>();
	private ArrayList<View> dividerLines = new ArrayList<View>();
	private OnActionItemClickListener mListener;
	private boolean mIsDayMode;
	
	public interface OnActionItemClickListener {
		public void onActionItemClick(String itemTag);
	}
	
	public static void show(Activity activity, ArrayList<String> items, OnActionItemClickListener listener) {
		show(activity, items, true, listener);
	}
	
	/**
	 * When a sheet is attached, removes it and returns true so the caller can skip its own back
	 * handling; otherwise returns false.
	 */
	public static boolean onBackPressed(Activity activity) {
		activity = UiUtil.getRootActivity(activity);
		XCActionSheet view = getSheetView(activity);
		boolean result = false;
		if (view != null) {
			view.removeFromRootView();
			result = true;
		}
		return result;
	}
	
	public static void show(Activity activity, ArrayList<String> items, boolean isDayMode, OnActionItemClickListener listener) {
		activity = UiUtil.getRootActivity(activity);
		XCActionSheet view = getSheetView(activity);
		if (view != null) {
			view.removeFromRootView();
		}
		
		XCActionSheet newSheet = new XCActionSheet(activity, items, isDayMode, listener);
		newSheet.addToRootView();
	}
	
	private static XCActionSheet getSheetView(Activity activity) {
		View rootView = UiUtil.getRootView(activity);
		return rootView == null ? null : (XCActionSheet)rootView.findViewById(R.id.viewActionSheet);
	}
	
	private XCActionSheet(Activity activity, ArrayList<String> items, boolean isDayMode, OnActionItemClickListener listener) {
		super(activity);
		
		mActivity = activity;
		mIsDayMode = isDayMode;
		mListener = listener;
		setId(R.id.viewActionSheet);
		initViews(activity, items);
	}
	
	private void addToRootView() {
		ViewGroup rootView = UiUtil.getRootView(mActivity);
		LayoutParams moreLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(moreLayoutParams);
		rootView.addView(this);
	}
	
	private void removeFromRootView() {
		ViewGroup rootView = UiUtil.getRootView(mActivity);
		rootView.removeView(this);
	}
	
	private void initViews(Activity activity, ArrayList<String> items) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.inflate(R.layout.view_action_sheet, this);
		layoutRoot = findViewById(R.id.layoutRoot);
		vgActionContainer = (ViewGroup) findViewById(R.id.vgActionContainer);
		initItemViews(inflater, items);
		setSkinMode();
	}
	
	/**
	 * Each string gets its own inflated row, whose text view is clickable and is tracked together
	 * with its divider for skinning. After the loop, view holds the last row, and that row's
	 * divider is hidden. Three items leave two visible dividers, and an empty list leaves view
	 * null and adds no rows.
	 */
	private void initItemViews(LayoutInflater inflater, ArrayList<String> items) {
		View view = null;
		for (String item : items) {
			view = inflater.inflate(R.layout.view_action_sheet_item, null);
			TextView tvItem = (TextView) view.findViewById(R.id.tvItem);
			tvItem.setText(item);
			tvItem.setOnClickListener(this);
			vgActionContainer.addView(view);
			tvItems.add(tvItem);
			dividerLines.add(view.findViewById(R.id.dividerLine));
		}
		if(view != null) {
			view.findViewById(R.id.dividerLine).setVisibility(View.GONE);
		}
	}
	
	private void setSkinMode() {
		if (mIsDayMode) {
			layoutRoot.setBackgroundResource(R.drawable.sheet_bg);
			
			for (TextView textView : tvItems) {
				textView.setBackgroundResource(R.drawable.item_sheet_selector);
				textView.setTextColor(getResources().getColor(R.color.dark_50));
			}
			
			for (View dividerLine : dividerLines) {
				dividerLine.setBackgroundResource(R.color.divide_line_day);
			}
		} else {
			layoutRoot.setBackgroundResource(R.drawable.sheet_bg_night);
			
			for (TextView textView : tvItems) {
				textView.setBackgroundResource(R.drawable.item_sheet_selector_night);
				textView.setTextColor(getResources().getColor(R.color.gray_80));
			}
			
			for (View dividerLine : dividerLines) {
				dividerLine.setBackgroundResource(R.color.dark_50);
			}
		}
		
		// Padding is applied after the backgrounds because assigning a background resource can
		// replace a view's padding with the drawable's own.
		int paddingLeftRight = AndroidPlatformUtil.dpToPx(4f, mActivity);
		int paddingTop = AndroidPlatformUtil.dpToPx(3f, mActivity);
		int paddingBottom = AndroidPlatformUtil.dpToPx(5f, mActivity);
		layoutRoot.setPadding(paddingLeftRight, paddingTop, paddingLeftRight, paddingBottom);
	}
	
	/**
	 * An ACTION_DOWN outside the container's global visible rectangle removes the sheet without
	 * calling the listener and consumes the event. Other touches return false, so the later events
	 * of that gesture are not delivered here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();
			Rect rect = new Rect();
			vgActionContainer.getGlobalVisibleRect(rect);
			if (!rect.contains(x, y)) {
				removeFromRootView();
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		// The sheet is removed before the callback, so a listener that opens a new sheet through
		// show finds none to replace.
		removeFromRootView();
		if (v instanceof TextView) {
			mListener.onActionItemClick(((TextView)v).getText().toString());
		}
	}
}
