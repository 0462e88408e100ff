/*
 * Gives CompoundButtons radio behaviour. It becomes each added button's listener and tracks the
 * checked one: it unchecks the old one when another becomes checked and forgets it when it is
 * unchecked. Each new check is reported to an OnCheckChangedListener.
 */
package cn.cydevex.ui.widget;

import android.widget.CompoundButton;

import java.util.HashSet;

public class MyRadioButtonGroup implements CompoundButton.OnCheckedChangeListener {

	public static interface OnCheckChangedListener {
		public void onChechChanged(MyRadioButtonGroup radioGroup, CompoundButton checkBox);
	}
	
	private CompoundButton currentCheckedButton = null;
	private HashSet<CompoundButton> buttons = new HashSet<CompoundButton>();
	private OnCheckChangedListener listener;
	
	/**
	 * Looks up the id by a linear search. Returns false when no button has the id or that button
	 * is already current. Otherwise, unchecking the old button runs onCheckedChanged(false), which
	 * nulls the field. Checking the new one then runs onCheckedChanged(true), which notifies the
	 * listener.
	 */
	public boolean check(int id) {
		boolean result = true;
		CompoundButton theButton = null;
		for(CompoundButton button : buttons) {
			if(id == button.getId()) {
				theButton = button;
				break;
			}
		}
		if(theButton == null || theButton == currentCheckedButton) {
			return false;
		}
		else {
			if(currentCheckedButton != null) {
				currentCheckedButton.setChecked(false);
			}
			currentCheckedButton = theButton;
			currentCheckedButton.setChecked(true);
		}
		return result;
	}
	
	public boolean hasChecked() {
		return currentCheckedButton != null;
	}
	
	public CompoundButton getCheck() {
		return currentCheckedButton;
	}
	
	public void clean() {
		if(currentCheckedButton != null) {
			currentCheckedButton.setChecked(false);
			currentCheckedButton = null;
		}
	}
	
	public void setOnCheckedChangeListener(OnCheckChangedListener listener) {
		this.listener = listener;
	}
	
	public boolean addButton(CompoundButton button) {
		boolean result = false;
		if(!buttons.contains(button)) {
			buttons.add(button);
			button.setOnCheckedChangeListener(this);
			if(button.isChecked()) {
				if(currentCheckedButton != null) {
					// This group is already the button's listener, so this uncheck runs
					// onCheckedChanged(false). That leaves currentCheckedButton alone because the
					// button differs from it.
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
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		if(checked) {
			if(currentCheckedButton != null && currentCheckedButton != button) {
				currentCheckedButton.setChecked(false);
			}
			currentCheckedButton = button;
			if(listener!=null) {
				listener.onChechChanged(MyRadioButtonGroup.this, button);
			}
		}
		else if(button == currentCheckedButton) {
			currentCheckedButton = null;
		}
	}
}
