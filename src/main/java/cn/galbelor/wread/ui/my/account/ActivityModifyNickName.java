/*
 * Provides the screen for changing the user's nickname, built on the generic ActivityEditText
 * input page. The current name arrives through an Intent extra and is prefilled into a single-line
 * field capped at 10 characters. Submit trims the input, rejects an empty name, and otherwise
 * sends it to AccountTask. The result callback closes the screen with RESULT_OK on success or
 * toasts the server message on failure.
 */
package cn.galbelor.wread.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextUtils;
import android.view.View;

import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.ModifyNickName.OnNickNameModifiedListener;
import cn.galbelor.wread.background.manager.AppAttriManager.SkinModeType;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.my.ActivityEditText;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

public class ActivityModifyNickName extends ActivityEditText implements OnNickNameModifiedListener{
	
		private static final String KEY_NAME = "keyName";
		
		/**
		 * The name extra is always set here, so getExtras in initViewVisibleAndOthers finds a
		 * Bundle when the screen is opened this way.
		 */
		public static void open(Activity activity, String name, int requestCode) {
			Intent intent = new Intent(activity, ActivityModifyNickName.class);
			intent.putExtra(KEY_NAME, name);
			activity.startActivityForResult(intent, requestCode);
		}
		
		@Override
		protected void onResume() {
		    super.onResume();
		    UMAnalyticsHelper.reportEvent(this, "my_info", "设置名称页面进入事件");
		}

		@Override
		protected boolean initData() {
			// Fills the base page's title and confirm-button text instead of using a separate
			// layout.
			_title = "设置名称";
			_nextText = "完成";
			return true;
		}

		@Override
		protected void changeViewsSkinModeTo(SkinModeType skinMode) {
		}

		@Override
		protected void initViewVisibleAndOthers() {
			// The 10-character cap applies to typing and to the prefilled name, so a longer
			// current name is cut to 10 characters.
			etInput.setFilters(new InputFilter[] { new LengthFilter(10) });
			etInput.setSingleLine();
			String name = getIntent().getExtras().getString(KEY_NAME);
			etInput.setText(name);
			// Puts the cursor after the prefilled name so the user can append or delete right
			// away.
			etInput.setSelection(etInput.length());
			tvDesc.setVisibility(View.GONE);
		}

		@Override
		protected void trySubmit(String input) {
			// A name made only of spaces trims to empty and is rejected without a request.
			String nickName = input.trim();
			if(!TextUtils.isEmpty(nickName)){
				SDProgressHUD.showProgressHUB(this);
				AppInstances.getAccountTask().modifyNickName(nickName, this);
			}else{
				ToastUtil.showLENGTH_SHORT("昵称不能为空");
			}
			// The click event is reported whether or not the name was accepted.
			UMAnalyticsHelper.reportEvent(this, "my_info", "设置名称点击“完成”事件");
		}
		@Override
		public void OnNickNameModified(boolean res, String errorMessage) {
			// Dismisses the HUD shown in trySubmit on both success and failure.
			SDProgressHUD.dismiss(this);
			if (res) {
				ToastUtil.showLENGTH_SHORT("昵称修改成功");
				setResult(RESULT_OK);
				this.finish();
			} else {
				ToastUtil.showLENGTH_SHORT(errorMessage);
			}
		}

}
