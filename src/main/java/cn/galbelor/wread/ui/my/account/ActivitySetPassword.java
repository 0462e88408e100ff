/*
 * Sets a new password in two account calls. trySubmit checks the input and calls findPassword with
 * the phone and verify code from the intent. On success, onFindTaskFinished logs in with the same
 * phone and the stored password. The progress HUD stays up across both calls and blocks the back
 * key until one of them fails or login finishes. The base ActivityEditText provides the input
 * field, and initData sets its title, button text and hint.
 */
package cn.galbelor.wread.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;

import cn.cydevex.util.StringUtil;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.FindPasswordTask;
import cn.galbelor.wread.background.account.UserLoginTask;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.ui.my.ActivityEditText;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

/**
 * 找回密码的最后一步: 输入新密码, 用手机号和验证码重设密码, 再用新密码登录。
 * 登录成功后以 RESULT_OK 返回。
 */
public class ActivitySetPassword extends ActivityEditText implements
        FindPasswordTask.OnFindTaskFinishedListener, UserLoginTask.OnLoginFinishedListener {

    private static final String kKeyPhone = "phone";
    private static final String kKeyVerifyCode = "verifyCode";

    private String _phone;
    private String _verifyCode;
    /**
     * Stored in trySubmit so that the login after the reset uses exactly the password that was
     * just set.
     */
    private String _password;

    public static void open(Activity activity, String phone, String verifyCode, int requestCode) {
        Intent intent = new Intent(activity, ActivitySetPassword.class);
        intent.putExtra(kKeyPhone, phone);
        intent.putExtra(kKeyVerifyCode, verifyCode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean initData() {
        _phone = getIntent().getStringExtra(kKeyPhone);
        _verifyCode = getIntent().getStringExtra(kKeyVerifyCode);
        _title = "设置新密码";
        _nextText = "完成";
        _hintInput = "请输入新密码";
        return true;
    }

    @Override
    protected void initViewVisibleAndOthers() {
        tvDesc.setVisibility(View.GONE);
        // The input is masked as a password, and tvDesc is hidden because this step shows no
        // description.
        etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    protected void trySubmit(String input) {
        if (StringUtil.checkPassword(input)) {
            _password = input;
            SDProgressHUD.showProgressHUB(this);
            AppInstances.getAccountTask().findPassword(_phone, _verifyCode, input, this);
        } else {
            ToastUtil.showLENGTH_SHORT("密码格式错误");
        }
    }

    @Override
    public void onFindTaskFinished(boolean res, String errorMessage) {
        if (res) {
            // Reset succeeded; the HUD stays shown while the login runs.
            AppInstances.getAccountTask().userLogin(_phone, _password, this);
        } else {
            SDProgressHUD.dismiss(this);
            ToastUtil.showLENGTH_SHORT(errorMessage);
        }
    }

    @Override
    public void onLoginFinished(boolean res, int errorCode, String errorMessage) {
        // Dismissed on either login outcome; if login fails, the password has already been reset
        // but the screen stays open.
        SDProgressHUD.dismiss(this);
        if (res) {
            ToastUtil.showLENGTH_SHORT("密码设置成功");
            setResult(RESULT_OK);
            finish();
        } else {
            ToastUtil.showLENGTH_SHORT(errorMessage);
        }
    }

    @Override
    public void onBackPressed() {
        // 请求进行中不响应返回键
        if (!SDProgressHUD.isShowing(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinMode) {

    }
}
