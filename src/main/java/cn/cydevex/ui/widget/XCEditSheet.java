/*
 * Presents a titled, full-screen sheet of icon-and-text rows over the view returned by
 * UiUtil.getRootView and reports the integer tag of the clicked row. show does nothing when a
 * sheet with the fixed id is already attached, so the first sheet stays and later requests are
 * dropped. The sheet is removed by a back press, a tap outside the row container or a row click.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.common_lib.R;
import cn.cydevex.ui.UiUtil;

import java.util.ArrayList;

public class XCEditSheet extends FrameLayout implements View.OnClickListener {

	/**
	 * Describes one row: tag is returned to the listener, iconResID shows an icon only when it is
	 * above 0, and text labels the row.
	 */
	public static class Item {
		int tag;
		int iconResID;
		String text;
		
		public Item(int tag, int iconResID, String text) {
			super();
			this.tag = tag;
			this.iconResID = iconResID;
			this.text = text;
		}
	}
	
	public interface OnEditItemSelectedListener {
		public void onEditItemSelected(int itemTag);
	}
	
	public static void show(Activity activity, String title, ArrayList<Item> items, OnEditItemSelectedListener listener) {
		show(activity, title, items, listener, true);
	}
	
	public static void show(Activity activity, String title, ArrayList<Item> items, OnEditItemSelectedListener listener, boolean dayMode) {
		activity = UiUtil.getRootActivity(activity);
		XCEditSheet view = getSheetView(activity);
		if (view == null) {
			XCEditSheet newSheet = new XCEditSheet(activity, title, items, listener, dayMode);
			newSheet.addToRootView();
		}
	}
	
	public static boolean onBackPressed(Activity activity) {
		activity = UiUtil.getRootActivity(activity);
		XCEditSheet view = getSheetView(activity);
		boolean result = false;
		if (view != null) {
			view.removeFromRootView();
			result = true;
		}
		return result;
	}
	
	private static XCEditSheet getSheetView(Activity activity) {
		View rootView = UiUtil.getRootView(activity);
		return rootView == null ? null : (XCEditSheet)rootView.findViewById(R.id.viewEditSheet);
	}
	
	private Activity _activity;
	private View layout_2;
	private ViewGroup vgActionContainer;
	private OnEditItemSelectedListener _listener;
	
	private XCEditSheet(Activity activity, String title, ArrayList<Item> items, OnEditItemSelectedListener listener, boolean dayMode) {
		super(activity);
		
		_activity = activity;
		_listener = listener;
		
		setId(R.id.viewEditSheet);
		initViews(activity, title, items, dayMode);
	}
	
	private void addToRootView() {
		ViewGroup rootView = UiUtil.getRootView(_activity);
		LayoutParams moreLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(moreLayoutParams);
		rootView.addView(this);
	}
	
	private void removeFromRootView() {
		ViewGroup rootView = UiUtil.getRootView(_activity);
		rootView.removeView(this);
	}
	
	private void initViews(Activity activity, String title, ArrayList<Item> items, boolean dayMode) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Inflated with a null parent, so layout_ attributes on the layout's root are not applied,
		// and addView then gives it this FrameLayout's default parameters.
		layout_2 = inflater.inflate(R.layout.view_edit_sheet, null);
		addView(layout_2);
		
		vgActionContainer = (ViewGroup) findViewById(R.id.vgActionContainer);
		
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(title);
		
		initItemViews(inflater, items);
		
		// Night mode clears the sheet background and reveals the vMask view instead.
		if (!dayMode) {
			layout_2.setBackgroundResource(0);
			findViewById(R.id.vMask).setVisibility(View.VISIBLE);
		}
	}
	
	private void initItemViews(LayoutInflater inflater, ArrayList<Item> items) {
		View view = null;
		for (Item item : items) {
			view = inflater.inflate(R.layout.view_edit_sheet_item, null);
			// The tag is autoboxed to an Integer, which onClick casts back. The whole row, not
			// just its text, takes the click.
			view.setTag(item.tag);
			view.setOnClickListener(this);
			if (item.iconResID > 0) {
				ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
				ivIcon.setImageResource(item.iconResID);
				ivIcon.setVisibility(View.VISIBLE);
			}
			TextView tvItem = (TextView) view.findViewById(R.id.tvItem);
			tvItem.setText(item.text);
			vgActionContainer.addView(view);
		}
		
		// Hides only the last row's divider. An empty list adds no rows and leaves view null.
		if(view != null) {
			view.findViewById(R.id.dividerLine).setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		
		// Outside taps remove the sheet without notifying the listener and consume the
		// ACTION_DOWN, while touches inside return false.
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
		// The sheet is removed before the tag is reported, so the listener sees no sheet attached,
		// and a call to show from the listener creates a new one.
		removeFromRootView();
		int tag = (Integer) v.getTag();
		_listener.onEditItemSelected(tag);
	}
}
