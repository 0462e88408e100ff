/*
 * Asks for a new phone number and starts the verification step for changing it. A valid number
 * starts a GetVerifyCodeTask of type kModifyPhoneNumber. Its callback opens the code-entry screen
 * with the number and the returned code. When that screen reports RESULT_OK, this screen passes
 * RESULT_OK back to whoever opened it through open(activity, requestCode) and closes.
 */
package cn.galbelor.wread.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;

import cn.cydevex.util.StringUtil;
import cn.galbelor.wread.background.account.GetVerifyCodeTask;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.my.ActivityEditText;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

public class ActivityModifyPhoneNumber extends ActivityEditText implements GetVerifyCodeTask.OnGettedFinishedListener {
    /**
     * Used only to match the result coming back from the code-entry screen in onActivityResult.
     */
    private final int VERTIFY_CODE_ACTIVITY_REQUEST_CODE = 23;
    /**
     * Replaced with a new task on each valid submit, so it only holds the most recent request.
     */
    private GetVerifyCodeTask getVerifyCodeTask = null;

    public ActivityModifyPhoneNumber() {
        super();
    }

    public static void open(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ActivityModifyPhoneNumber.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMAnalyticsHelper.reportEvent(this, "change_phone_flow", "输入手机号页面页面进入事件");
    }

    @Override
    protected boolean initData() {
        _hintInput = "请输入新的手机号";
        _title = "修改手机号";
        _desp = "更改手机号后，旧的手机号将不能登录，你可以使用新的手机号登录";
        _nextText = "下一步";

        return true;
    }

    @Override
    protected void initViewVisibleAndOthers() {
        etInput.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected void trySubmit(String input) {
        if (StringUtil.checkPhoneNum(input)){
            SDProgressHUD.showProgressHUB(this);
            getVerifyCodeTask = new GetVerifyCodeTask(input, GetVerifyCodeTask.KVerifyCodeType.kModifyPhoneNumber,this);
            getVerifyCodeTask.execute();
        }else {
            ToastUtil.showLENGTH_SHORT("手机格式错误");
        }

        // Reported after either branch, so the click is counted whether or not the number passed
        // the format check.
        UMAnalyticsHelper.reportEvent(this, "change_phone_flow", "输入手机号页面“下一步”点击事件");
     }

    @Override
    public void onGettedFinished(boolean res, String verificationCode, boolean hasBindByOther, String errorMessage) {
        SDProgressHUD.dismiss(this);
        if (res) {
            ActivityInputVertifyCode.open(this, getInput(), verificationCode, VERTIFY_CODE_ACTIVITY_REQUEST_CODE, GetVerifyCodeTask.KVerifyCodeType.kModifyPhoneNumber,
                    "change_phone_flow");
        } else {
            ToastUtil.showLENGTH_SHORT(errorMessage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled code entry, or any other request code, leaves this screen open so the user
        // can change the number and try again.
        if (VERTIFY_CODE_ACTIVITY_REQUEST_CODE == requestCode && RESULT_OK == resultCode) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinMode) {

    }
}
