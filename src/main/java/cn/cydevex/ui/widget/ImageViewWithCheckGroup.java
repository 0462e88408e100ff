/*
 * Keeps at most one ImageViewWithCheck checked among the buttons added. It listens to each button,
 * unchecks the previous one when another becomes checked, and reports the new id to a
 * CheckChangedListener. Buttons are stored by view id.
 */
package cn.cydevex.ui.widget;

import java.util.TreeMap;

public class ImageViewWithCheckGroup implements ImageViewWithCheck.OnCheckedChangeListener {
	
	private ImageViewWithCheck currentCheckedButton = null;
	/**
	 * Keyed by view id, so a second button with the same id is refused.
	 */
	private TreeMap<Integer, ImageViewWithCheck> buttons = new TreeMap<Integer, ImageViewWithCheck>();
	private CheckChangedListener listener;
	
	/**
	 * Returns false and changes nothing when no added button has this id.
	 */
	public boolean check(int id) {
		boolean result = false;
		if(buttons.containsKey(id)) {
			if(currentCheckedButton != null) {
				currentCheckedButton.setChecked(false);
			}
			currentCheckedButton = buttons.get(id);
			currentCheckedButton.setChecked(true);
			result =  true;
		}
		return result;
	}
	
	public boolean hasChecked() {
		return currentCheckedButton != null;
	}
	
	/**
	 * Requires hasChecked() to be true, since it reads the id from the current button.
	 */
	public int getCheck() {
		return currentCheckedButton.getId();
	}
	
	public void clean() {
		if(currentCheckedButton != null) {
			currentCheckedButton.setChecked(false);
			currentCheckedButton = null;
		}
	}
	
	public void setOnCheckedChangeListener(CheckChangedListener listener) {
		this.listener = listener;
	}
	
	public boolean addButton(ImageViewWithCheck button) {
		boolean result = false;
		if(!buttons.containsKey(button.getId())) {
			buttons.put(button.getId(), button);
			button.setOnCheckedChangeListener(this);
			// A button that joins already checked becomes current only if none is; otherwise it is
			// unchecked to keep a single selection.
			if(button.isChecked()) {
				if(currentCheckedButton != null) {
					button.setChecked(false);
				}
				else {
					currentCheckedButton = button;
				}
			}
			result = true;
		}
		
		return result;
	}

	@Override
	public void onCheckedChanged(ImageViewWithCheck button, boolean checked) {
		// Unchecks are ignored here, so currentCheckedButton is cleared only by clean() and
		// replaced only by a new check.
		if(checked) {
			if(currentCheckedButton != null && currentCheckedButton != button) {
				currentCheckedButton.setChecked(false);
			}
			currentCheckedButton = button;
			if(listener!=null) {
				listener.onCheckChanged(this, button.getId());
			}
		}
	}

	public static interface CheckChangedListener {
		public void onCheckChanged(ImageViewWithCheckGroup checkGroup, int checkId);
	}
}
