/*
 * Base screen for one text field with a description and a next button; subclasses provide the
 * texts, extra view setup and what submitting does. initViews copies the texts into the views,
 * then calls initViewVisibleAndOthers. The next button passes the field's text to trySubmit.
 */
package cn.galbelor.wread.ui.my;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.widget.NavigationBar;

public abstract class ActivityEditText extends ActivityBase implements
		View.OnClickListener {

	protected NavigationBar navBar;
	protected EditText etInput;
	protected TextView tvDesc;
	protected Button bnNext;
	
	/**
	 * Texts for the bar title, button, input hint and description; subclasses must fill them
	 * before initViews runs, since initViews copies them into the views.
	 */
	protected String _title;
	protected String _nextText;
	
	protected String _hintInput;
	protected String _desp;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_edit_text;
	}

	@Override
	protected void getViews() {
		navBar = (NavigationBar) findViewById(R.id.navBar);
		etInput = (EditText) findViewById(R.id.etInput);
		tvDesc = (TextView) findViewById(R.id.tvDesc);
		bnNext = (Button) findViewById(R.id.bnNext);
	}

	@Override
	protected void initViews() {
		navBar.setLeftTextView(_title);
		etInput.setHint(_hintInput);
		tvDesc.setText(_desp);
		bnNext.setText(_nextText);
		
		initViewVisibleAndOthers();
		
		// Runs after initViewVisibleAndOthers, so the cursor goes to the end of any text the
		// subclass put in the field.
		etInput.setSelection(etInput.getText().length());
	}

	@Override
	protected void registerListeners() {
		bnNext.setOnClickListener(this);
		navBar.getLeftView().setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bnNext: {
			// The raw field text goes to trySubmit untrimmed and possibly empty; any checks belong
			// to the subclass.
			String verifyCode = getInput();

			trySubmit(verifyCode);
		}
			break;
		case R.id.vgNavbarLeft:
			finish();
			break;

		default:
			break;
		}
	}

	/** 获取输入框内容 */
	protected String getInput() {
		return etInput.getText().toString();
	}
	
	/** 尝试提交 */
	protected abstract void trySubmit(String input);
	
	/** 初始化界面及其他 */
	protected abstract void initViewVisibleAndOthers();

}
