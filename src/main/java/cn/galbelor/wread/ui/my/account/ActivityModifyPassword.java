/*
 * Lets the user set a new password from the shared single-field edit screen: initData fills the
 * title, button text and hint, and trySubmit checks the input with StringUtil.checkPassword before
 * handing it to the shared account task, with this screen as listener. OnPasswordModified then
 * closes the progress HUD and either finishes with a success toast or stays open showing the
 * returned error.
 */
package cn.galbelor.wread.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import cn.cydevex.util.StringUtil;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.ModifyPassWordTask;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.my.ActivityEditText;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

public class ActivityModifyPassword extends ActivityEditText implements ModifyPassWordTask.OnPasswordModifiedListener{
    public ActivityModifyPassword() {
        super();
    }

    public static void open(Activity activity) {
        Intent intent = new Intent(activity, ActivityModifyPassword.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMAnalyticsHelper.reportEvent(this, "my_account", "修改密码界面页面进入事件");
    }

    @Override
    protected boolean initData() {
        _title = "修改密码";
        _nextText = "完成";
        _hintInput = "请输入新密码";

        return true;
    }

    @Override
    protected void initViewVisibleAndOthers() {
        tvDesc.setVisibility(View.GONE);
        // The visible-password variation shows the typed characters instead of masking them, so
        // the user can check the new password as they type.
        etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    }

    @Override
    protected void trySubmit(String input) {
        UMAnalyticsHelper.reportEvent(this, "my_account", "修改密码界面“确定”按钮点击事件");

        // Input that fails the check never reaches the account task and shows no HUD; the user
        // only sees a format-error toast and can edit and retry.
        if (StringUtil.checkPassword(input)) {
            SDProgressHUD.showProgressHUB(this);
            AppInstances.getAccountTask().modifyPassword(input, this);
        } else {
            ToastUtil.showLENGTH_SHORT("密码格式错误");
        }
    }

    @Override
    public void OnPasswordModified(boolean res, String errorMessage) {
        // The HUD is dismissed before branching, so it closes on both success and failure.
        SDProgressHUD.dismiss(this);
        if (res) {
            Toast.makeText(this, "密码修改成功", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinMode) {

    }
}
