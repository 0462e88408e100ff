/*
 * Collects a phone number for registration, checks its format and asks the account task for a
 * verification code; on success it opens the verification-code screen with the number and the
 * returned user id. The activity is both the click listener and the code-fetch callback, and it
 * re-reads the trimmed phone number from the edit text before each use. When the verification
 * screen returns RESULT_OK, this screen passes RESULT_OK back to its own caller and closes.
 */
package cn.galbelor.wread.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.StringUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.AccountTask;
import cn.galbelor.wread.background.account.GetVerifyCodeTask;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.widget.NavigationBar;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

public class ActivityInputPhoneNumber extends ActivityBase implements View.OnClickListener,
    GetVerifyCodeTask.OnGettedFinishedListener {
    /**
     * Request code for the verification screen; onActivityResult does not compare it, so any
     * RESULT_OK result closes this screen.
     */
    private final static int kReqVerifyCode = 28;

    private NavigationBar navBar;
    private Button bnNext;
    private EditText etPhoneNumber;

    /**
     * Refreshed by getInputString before each use, so the next screen gets the text as it is when
     * the response arrives.
     */
    private String inputString;

    /**
     * The caller gets RESULT_OK back only after the verification flow finishes successfully.
     */
    public static void open(Activity instance, int requestCode) {
        Intent i = new Intent(instance, ActivityInputPhoneNumber.class);
        instance.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMAnalyticsHelper.reportEvent(this, "register_flow", "输入手机号页面页面进入事件");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_input_phone_number;
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void getViews() {
        navBar = (NavigationBar) findViewById(R.id.navBar);
        bnNext = (Button) findViewById(R.id.bnNext);
        etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void registerListeners() {
        navBar.getLeftView().setOnClickListener(this);
        bnNext.setOnClickListener(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinModeType) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vgNavbarLeft:
                // Hides the keyboard before finishing so it does not stay open over the previous
                // screen.
                AndroidPlatformUtil.hideSoftInput(this);
                finish();
                break;

            case R.id.bnNext:
                UMAnalyticsHelper.reportEvent(this, "register_flow", "输入手机号页面“下一步”点击事件");
                getInputString();
                // An invalid number never starts a request, and the progress HUD is shown only on
                // this path; onGettedFinished dismisses it.
                if (StringUtil.checkPhoneNum(inputString)) {
                    SDProgressHUD.showProgressHUB(this);
                    submitPhoneNumberToGetIdentifyCode();
                } else {
                    ToastUtil.showLENGTH_SHORT("手机格式错误");
                }
                break;
        }
    }

    private void submitPhoneNumberToGetIdentifyCode() {
        getInputString();
        AccountTask task = AppInstances.getAccountTask();
        // This activity is the listener, so the server's answer arrives in onGettedFinished.
        task.getVertifyCode(inputString, GetVerifyCodeTask.KVerifyCodeType.kRegister, this);
    }

    @Override
    public void onGettedFinished(boolean res, String userId, boolean bindByOther, String errorMsg) {
        // Dismissed before branching so that success and failure both clear the progress HUD.
        SDProgressHUD.dismiss(this);

        if (res) {
            getInputString();
            ActivityInputVertifyCode.open(this, inputString, userId, kReqVerifyCode, GetVerifyCodeTask.KVerifyCodeType.kRegister, "register_flow");

        } else {
            // Both branches show the server's errorMsg in the same short toast.
            if (bindByOther) {
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }

        }
    }

    private String getInputString() {
        inputString = etPhoneNumber.getText().toString().trim();
        return inputString;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK from the verification screen is passed on so the caller sees the registration
        // as complete.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
