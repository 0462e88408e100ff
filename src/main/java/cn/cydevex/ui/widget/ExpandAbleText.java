/*
 * Shows text clipped to maxLine lines with a check box that expands or collapses it, and hides the
 * box when the text fits. setText and onSizeChanged both count the unclipped lines, then clip.
 * onSizeChanged repeats the count after a width change or a pending setText, because wrapping
 * depends on the laid-out width. onCheckedChanged switches the limit when the user toggles.
 */
package cn.cydevex.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.common_lib.R;

@SuppressLint("NewApi")
public class ExpandAbleText extends LinearLayout implements CompoundButton.OnCheckedChangeListener{
	public CheckBox bnExpand;

	private TextView textContent;
	public int maxLine = 4;
	/**
	 * The line limit used when expanded, in effect no limit.
	 */
	private int kMaxLine = Integer.MAX_VALUE;
	/**
	 * Set when the line count must be redone at the next size change.
	 */
	private boolean hasModify = false;
	/**
	 * True only while setText sets the box, so onCheckedChanged updates just the label and leaves
	 * the line limit to setText.
	 */
	private boolean isSetting = false;
	
	public ExpandAbleText(Context context) {
		super(context);
		commonInit(context);
	}

	public ExpandAbleText(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit(context);
	}
	
	public ExpandAbleText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit(context);
	}
	
	private void commonInit(Context context) {
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.view_expand_able_text, this, true);
		bnExpand = (CheckBox) findViewById(R.id.bnExpandPicUp);
		textContent = (TextView) findViewById(R.id.textExpandContent);
		bnExpand.setOnCheckedChangeListener(this);
	}
	
	public void setText(String text, boolean checked) {
		hasModify = true;
		isSetting = true;
		bnExpand.setChecked(checked);
		isSetting = false;
		textContent.setText(text);
		// The limit is lifted first so getLineCount counts every line, not only the clipped ones.
		textContent.setMaxLines(kMaxLine);
		int lineCount = textContent.getLineCount();
		if(lineCount > maxLine) {
			bnExpand.setVisibility(View.VISIBLE);
			if(!bnExpand.isChecked()) {
				textContent.setMaxLines(maxLine);
				
			}
		}
		else {
			bnExpand.setVisibility(View.GONE);
		}
		requestLayout();
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new width can change wrapping, so it forces a recount.
		if(w != oldw) {
			hasModify = true;
		}
		if(hasModify){
			textContent.setMaxLines(kMaxLine);
			int lineCount = textContent.getLineCount();
			if(lineCount > maxLine) {
				bnExpand.setVisibility(View.VISIBLE);
				if(!bnExpand.isChecked()) {
					textContent.setMaxLines(maxLine);
					
				}
			}
			else {
				bnExpand.setVisibility(View.GONE);
			}
			requestLayout();
			hasModify = false;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton bn, boolean checked) {
		// The label follows the checked state whether the change came from the user or from
		// setText.
		if(checked) {
			bnExpand.setText("收起");
		}
		else {
			bnExpand.setText("展开");
		}
		if(!isSetting) {
			if(checked) {
				textContent.setMaxLines(kMaxLine);
			}
			else {
				textContent.setMaxLines(maxLine);
			}
		}
	}
	
}
