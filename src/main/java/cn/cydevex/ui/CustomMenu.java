/*
 * Shows a full-width horizontal popup menu whose items are appended with add. Each item is an
 * optional icon over a title, wrapped in an equal-weight 50dp clickable cell. Tapping a cell
 * dismisses the menu and passes that item's id to the listener if one is set. The menu key also
 * dismisses it.
 */
package cn.cydevex.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.cydevex.common_lib.R;
import cn.cydevex.util.AndroidPlatformUtil;

public class CustomMenu extends PopupWindow {
	private LinearLayout mLayout = null;
	private CustomMenuItemSelectedListener mListener = null;
	private Context mContext = null;

	public CustomMenu(Context context) {
		super(context);
		mContext = context;
		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLayout.setLayoutParams(
				new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
		// Focusable in touch mode so the layout can hold focus and get the menu key through its
		// key listener.
		mLayout.setFocusableInTouchMode(true);
		mLayout.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Dismisses on both the down and up of the menu key and returns false, leaving the
				// event unconsumed.
				if(keyCode == KeyEvent.KEYCODE_MENU) dismiss();
				return false;
			}
		});
		// A non-null background combined with setFocusable(true) lets PopupWindow dismiss itself
		// on back presses and outside touches.
		setBackgroundDrawable(new BitmapDrawable());
		setAnimationStyle(R.style.custom_menu_animation);
		setContentView(mLayout);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
	}

	public void add(final int item_id, String title, int icon_id) {
		LinearLayout menu_item = new LinearLayout(mContext);
		menu_item.setOrientation(LinearLayout.VERTICAL);
		menu_item.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ImageView image_icon = new ImageView(mContext);
		TextView text_title = new TextView(mContext);
		text_title.setTextSize(10);
		text_title.setTextColor(Color.WHITE);
		// An icon id of 0 means no icon; GONE removes the icon from layout so the title stands
		// alone.
		if(icon_id == 0) {
			image_icon.setVisibility(View.GONE);
		} else {
			image_icon.setImageResource(icon_id);
		}
		text_title.setText(title);
		menu_item.addView(image_icon);
		menu_item.addView(text_title);
		// A divider is added only when an item already exists, so n items give 2n-1 children.
		if(mLayout.getChildCount() != 0) {
			View v_divider = new View(mContext);
			v_divider.setLayoutParams(new LinearLayout.LayoutParams(
					AndroidPlatformUtil.dpToPx(1, mContext),
					LayoutParams.MATCH_PARENT));
			mLayout.addView(v_divider);
		}
		//wrapper
		LinearLayout layout_menu_item = new LinearLayout(mContext);
		layout_menu_item.setOrientation(LinearLayout.VERTICAL);
		// All wrappers have weight 1, so three items each get a third of the width left after the
		// two 1dp dividers.
		layout_menu_item.setLayoutParams(new LinearLayout.LayoutParams(
				0, AndroidPlatformUtil.dpToPx(50, mContext), 1));
		layout_menu_item.setBackgroundResource(R.drawable.btn_50_selector);
		layout_menu_item.setGravity(Gravity.CENTER);
		layout_menu_item.addView(menu_item);
		layout_menu_item.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismiss();
				if(mListener != null) mListener.onCustomMenuItemSelected(item_id);
			}
		});
		mLayout.addView(layout_menu_item);
	}

	public void setCustomMenuItemSelectedListener(CustomMenuItemSelectedListener listener) {
		mListener = listener;
	}

	public interface CustomMenuItemSelectedListener {
		public abstract void onCustomMenuItemSelected(int item_id);
	}
}
