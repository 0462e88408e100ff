/*
 * First step of password recovery. The user enters a phone number, it is checked, and a
 * find-password verification code is requested through the account task. On success the code-entry
 * screen opens with the number and returned code under kReqFindPassword. When that screen returns
 * RESULT_OK, this one also sets RESULT_OK and closes, passing success back to its own caller.
 */
package cn.galbelor.wread.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class ActivityFindPasswordInputPhoneNumber extends ActivityBase implements View.OnClickListener,
        GetVerifyCodeTask.OnGettedFinishedListener{

   /**
    * Request code for the code-entry screen; onActivityResult closes this screen only for this
    * code with RESULT_OK.
    */
   public static final int kReqFindPassword = 0x1c;
    private NavigationBar navBar;
    private Button bnNext;
    private EditText etPhoneNumber;
    /**
     * Trimmed phone text, refreshed by getInputString before each use instead of being cached
     * once.
     */
    private String inputString;

    public static void open (Activity activity, int requestCode){
        Intent intent = new Intent(activity, ActivityFindPasswordInputPhoneNumber.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMAnalyticsHelper.reportEvent(this, "register_flow", "输入手机号页面页面进入事件");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_find_password_input_phone_number;
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void getViews() {
        navBar = (NavigationBar)findViewById(R.id.navBar);
        bnNext = (Button)findViewById(R.id.bnNext);
        etPhoneNumber = (EditText)findViewById(R.id.etPhoneNumber);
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
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType curMode) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bnNext:
                UMAnalyticsHelper.reportEvent(this, "register_flow", "输入手机号页面“下一步”点击事件");
                getInputString();
                // The progress HUD is shown before the request and dismissed in onGettedFinished;
                // an invalid number only shows a toast and sends nothing.
                if(StringUtil.checkPhoneNum(inputString)){
                    SDProgressHUD.showProgressHUB(this);
                    submitPhoneNumberToGetIdentifyCode();
                }else{
                    ToastUtil.showLENGTH_SHORT("手机格式错误");
                }
                break;
            case R.id.vgNavbarLeft: //返回
                finish();
                break;
        }
    }


    /**
     * 提交手机号以获得验证码
     */
    private void submitPhoneNumberToGetIdentifyCode(){

        // The field is read again so the request uses the text as it is now.
        getInputString();
        AccountTask task = AppInstances.getAccountTask();
        task.getVertifyCode(inputString, GetVerifyCodeTask.KVerifyCodeType.kFindPassword, this);
    }

    @Override
    public void onGettedFinished(boolean res, String verificationCode, boolean hasBindByOther, String errorMessage) {
        // The HUD is dismissed on both outcomes before anything else.
        SDProgressHUD.dismiss(this);
        if(res){ //发送手机验证码成功
            // The number passed on is re-read from the field when the callback runs.
            getInputString();
            ActivityInputVertifyCode.open(ActivityFindPasswordInputPhoneNumber.this,
                    inputString, verificationCode, kReqFindPassword, GetVerifyCodeTask.KVerifyCodeType.kFindPassword, "register_flow");
        }else{ //发送手机验证码失败
            // Either way the task's errorMessage is shown as a short toast.
            if(hasBindByOther){
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            }

        }
    }

    private String getInputString(){

        // Trimming strips leading and trailing spaces, so " 123 " is checked and sent as "123".
        inputString = etPhoneNumber.getText().toString().trim();
        return inputString;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as a cancel, leaves this screen open so the user can edit the
        // number.
        if(kReqFindPassword == requestCode && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }
}
