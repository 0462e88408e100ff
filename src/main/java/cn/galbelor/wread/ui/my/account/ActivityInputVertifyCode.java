/*
 * Shows a screen where the user types an SMS verification code for register, find-password or
 * change-phone flows. Phone number, code hash, code type and description arrive as Intent extras
 * from open and are read back in initData. A MyHandler loop ticks every half second to count down
 * the resend button. Submit checks the typed code against the stored hash, then opens the next
 * screen or modifies the phone number. Any RESULT_OK coming back is passed up to the caller and
 * the screen closes.
 */
package cn.galbelor.wread.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.AccountTask;
import cn.galbelor.wread.background.account.GetVerifyCodeTask;
import cn.galbelor.wread.background.account.GetVerifyCodeTask.KVerifyCodeType;
import cn.galbelor.wread.background.account.GetVerifyCodeTask.OnGettedFinishedListener;
import cn.galbelor.wread.background.account.ModifyPhoneNumberTask.OnPhoneNumberModifiedListener;
import cn.galbelor.wread.background.manager.AppAttriManager.SkinModeType;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.widget.NavigationBar;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import java.lang.ref.WeakReference;

public class ActivityInputVertifyCode extends ActivityBase implements
	OnClickListener, OnGettedFinishedListener,
	OnPhoneNumberModifiedListener {
    /**
     * Resend cooldown in seconds, compared against elapsed wall-clock seconds in updateBn.
     */
    private static final long kResendSpace = 60;
    private static final int kMessageUpdateTimer = 28;
    /**
     * Delay in milliseconds between countdown ticks, so the label refreshes about twice per
     * second.
     */
    private static final int kMessageDelay = 500;
    /**
     * Request codes for the follow-up screens; onActivityResult matches them to decide whether to
     * close this screen.
     */
    private static final int kKeyReqSetPassword = 101;
    private static final int kKeyReqSetNickNamePasswordAvatar = 102;

    /**
     * Intent extra keys written by initIntent and read in initData; both sides must use the same
     * constants.
     */
    protected static final String kKeyVerificationCodeHash = "verification";
    protected static final String kKeyDesc = "desc";
    protected static final String kKeyVerifyCodeType = "VerifyCodeType";
    protected static final String kKeyPhoneNum = "phone";

    private EditText etVertifyCode;
    private Button bnResend;
    private TextView tvVerificationTip;
    private TextView tvDesc;
    private NavigationBar navBar;
    /**
     * Hash of the current code; starts from the Intent and is replaced whenever a resend succeeds,
     * so trySubmit always compares against the latest code.
     */
    private String verificationCodeHash;
    private String phone;
    private String desc;
    private GetVerifyCodeTask.KVerifyCodeType _verifyCodeType;
    /**
     * Wall-clock time in milliseconds when the current cooldown began.
     */
    private long resendStartTime;

    private MyHandler handler;

    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep a closed
     * screen in memory; ticks stop once the activity is collected.
     */
    static class MyHandler extends Handler {
	WeakReference<ActivityInputVertifyCode> mActivity;

	MyHandler(ActivityInputVertifyCode activity) {
	    mActivity = new WeakReference<>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
	    ActivityInputVertifyCode theActivity = mActivity.get();
	    if (theActivity != null) {
		// Reposts itself only while updateBn reports time left, so the loop ends by itself when
		// the cooldown reaches zero.
		if (msg.what == kMessageUpdateTimer
			&& theActivity.updateBn()) {
		    sendEmptyMessageDelayed(kMessageUpdateTimer,
			    kMessageDelay);
		}
	    }
	}

    }

    /**
     * Static, so the flow tag set by the last open call is shared by every instance and stays
     * after the screen closes.
     */
    private static String _eventId;

    public static void open(Activity activity, String phone,
	    String verifyCode, int requestCode,
	    KVerifyCodeType codeType, String eventId) {
	// Stored before starting the activity so onResume and onClick can tag analytics events with
	// the flow name.
	_eventId = eventId;
	Intent intent = new Intent(activity,
		ActivityInputVertifyCode.class);
	initIntent(intent, phone, verifyCode, codeType);
	activity.startActivityForResult(intent, requestCode);

    }

    @Override
    protected void onResume() {
	super.onResume();
	// With no flow tag, no entry event is reported.
	if (_eventId == null || "".equals(_eventId))
	    return;
	if ("register_flow".equals(_eventId))
	    UMAnalyticsHelper.reportEvent(this, _eventId, "输入验证码页面进入事件");
	else if ("register_flow".equals(_eventId))
	    UMAnalyticsHelper.reportEvent(this, _eventId, "输入验证码页面进入事件");
	else if ("change_phone_flow".equals(_eventId))
	    UMAnalyticsHelper.reportEvent(this, _eventId, "输入验证码页面进入事件"); 

    }

    @Override
    public void OnPhoneNumberModified(boolean res, String errorMessage) {
	if (res) {
	    setResult(RESULT_OK);
	    finish();
	} else {
	    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
	}
    }

    private static void initIntent(Intent intent, String phone,
	    String verificationCodeHash, KVerifyCodeType verifyCodeType) {
	// Builds the user-facing prompt that includes the phone number, shown later in tvDesc by
	// initViews.
	String desc = "验证码已发送到(" + phone + "),请输入。";
	intent.putExtra(kKeyDesc, desc);
	intent.putExtra(kKeyVerificationCodeHash, verificationCodeHash);
	intent.putExtra(kKeyPhoneNum, phone);
	// The enum travels as an int and is rebuilt with KVerifyCodeType.valueOf in initData.
	intent.putExtra(kKeyVerifyCodeType, verifyCodeType.toInt());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The cooldown starts right away because a code has already been sent before this screen
	// opens. handler and bnResend must already be assigned by initData and getViews, which is why
	// this comes after super.onCreate.
	resetResendTimer();
    }

    @Override
    protected int getLayoutResId() {
	return R.layout.activity_ac_input_vertifycode;
    }

    @Override
    protected void changeViewsSkinModeTo(SkinModeType skinMode) {
    }

    @Override
    protected boolean initData() {
	Intent intent = getIntent();
	desc = intent.getStringExtra(kKeyDesc);
	verificationCodeHash = intent
		.getStringExtra(kKeyVerificationCodeHash);
	// Falls back to int 0 when the extra is missing.
	_verifyCodeType = KVerifyCodeType.valueOf(intent.getIntExtra(
		kKeyVerifyCodeType, 0));
	phone = intent.getStringExtra(kKeyPhoneNum);
	// Creating the handler here binds it to the thread that runs initData.
	handler = new MyHandler(this);
	return true;
    }

    @Override
    protected void getViews() {
	etVertifyCode = (EditText) findViewById(R.id.etVerificationCode);
	bnResend = (Button) findViewById(R.id.bnResend);
	tvVerificationTip = (TextView) findViewById(R.id.verificationTip);
	tvDesc = (TextView) findViewById(R.id.tvDesc);
	navBar = (NavigationBar) findViewById(R.id.navBar);
    }

    @Override
    protected void initViews() {
	tvDesc.setText(desc);
    }

    @Override
    protected void registerListeners() {
	findViewById(R.id.bnNext).setOnClickListener(this);
	findViewById(R.id.bnResend).setOnClickListener(this);
	tvVerificationTip.setOnClickListener(this);
	navBar.getLeftView().setOnClickListener(this);
    }

    protected void resetResendTimer() {
	// The first tick is queued with no delay. When this runs on the handler's thread,
	// resendStartTime is set before the tick is handled, so the first label already shows the full
	// countdown.
	handler.sendEmptyMessageDelayed(kMessageUpdateTimer, 0);
	resendStartTime = System.currentTimeMillis();
	bnResend.setEnabled(false);
    }

    /**
     * Returns true while cooldown remains. Example: 12.7 s after the reset, elapsed is 12 by
     * integer division, so the label shows 48. From 60 s on, the button is re-enabled and the loop
     * stops. A clock set backwards makes the remaining count grow.
     */
    private boolean updateBn() {
	boolean hasRemaining = true;
	long current = System.currentTimeMillis();
	long sec = (current - resendStartTime) / 1000;
	sec = (kResendSpace - sec);
	if (sec <= 0) {
	    bnResend.setEnabled(true);
	    bnResend.setText("重新发送");
	    hasRemaining = false;
	} else {
	    bnResend.setText("重新发送(" + sec + ")");
	}
	return hasRemaining;
    }

    @Override
    public void onClick(View v) {
	// Stays empty for the tip and back clicks, and the empty tag is still reported at the end.
	String tag = "";
	switch (v.getId()) {
	case R.id.bnNext:
	    if ("register_flow".equals(_eventId))
		tag = "输入验证码页面“下一步”按钮点击事件";
	    else if ("register_flow".equals(_eventId))
		tag = "输入验证码页面“下一步”按钮点击事件";
	    else if ("change_phone_flow".equals(_eventId))
		tag = "输入验证码页面“完成”按钮点击事件";
	    trySubmit();
	    break;
	case R.id.bnResend:
	    if ("register_flow".equals(_eventId))
		tag = "输入验证码页面“重新发送”按钮点击事件";
	    else if ("register_flow".equals(_eventId))
		tag = "输入验证码页面“重新发送”按钮点击事件";
	    else if ("change_phone_flow".equals(_eventId))
		tag = "输入验证码页面“重新发送”按钮点击事件";
	    // The progress HUD is dismissed in onGettedFinished once the resend request answers.
	    SDProgressHUD.showProgressHUB(this);
	    tryResendVerificationCode();
	    break;
	case R.id.verificationTip:
	    onVerificationTipClicked();
	    break;
	case R.id.vgNavbarLeft: // On Back pressed.
	    finish();
	    break;
	default:
	    break;
	}
	UMAnalyticsHelper.reportEvent(this, _eventId, tag);
    }

    /**
     * Asks for a new code of the same type as the original; onGettedFinished receives the answer.
     * Other type values send no request.
     */
    private void tryResendVerificationCode() {
	AccountTask task = AppInstances.getAccountTask();
	if (_verifyCodeType.equals(KVerifyCodeType.kFindPassword)) {
	    task.getVertifyCode(phone, KVerifyCodeType.kFindPassword,
		    this);
	} else if (_verifyCodeType.equals(KVerifyCodeType.kRegister)) {
	    task.getVertifyCode(phone, KVerifyCodeType.kRegister, this);
	} else if (_verifyCodeType.equals(KVerifyCodeType.kModifyPhoneNumber)) {
	    task.getVertifyCode(phone,
		    KVerifyCodeType.kModifyPhoneNumber, this);
	}
    }

    private void onVerificationTipClicked() {
    }

    private void trySubmit() {
	String userInput = etVertifyCode.getText().toString().trim();
	// The check is done locally against the stored hash and phone, with no network call.
	boolean isInputCorrect = AppInstances.getAccount()
		.verificationCodeCompare(verificationCodeHash, phone,
			userInput);
	if (isInputCorrect) {
	    if (_verifyCodeType.equals(KVerifyCodeType.kFindPassword)) {
		ActivitySetPassword.open(this, phone, userInput,
			kKeyReqSetPassword);
	    } else if (_verifyCodeType.equals(KVerifyCodeType.kRegister)) {
		ActivityInputPasswordNicknameAvatar.open(this, phone, userInput,
			kKeyReqSetNickNamePasswordAvatar);
	    } else if (_verifyCodeType.equals(KVerifyCodeType.kModifyPhoneNumber)) {
		// The result arrives asynchronously in OnPhoneNumberModified.
		AppInstances.getAccountTask().modifyPhoneNumber(phone,
			userInput, this);
	    }
	} else {
	    Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
	}
    }

    @Override
    public void onGettedFinished(boolean res, String verificationCode,
	    boolean hasBindByOther, String errorMessage) {
	SDProgressHUD.dismiss(this);
	if (res) {
	    // A successful resend restarts the cooldown and swaps in the new hash, so the old code
	    // stops matching.
	    resetResendTimer();
	    verificationCodeHash = verificationCode;
	} else {
	    ToastUtil.showLENGTH_SHORT(errorMessage);
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Only RESULT_OK from the set-password or profile screens ends this flow; cancelling those
	// screens returns the user here to retry.
	if (requestCode == kKeyReqSetNickNamePasswordAvatar) {
	    if (resultCode == RESULT_OK) {
		setResult(RESULT_OK);
		finish();
	    }
	} else if (requestCode == kKeyReqSetPassword) {
	    if (resultCode == RESULT_OK) {
		setResult(RESULT_OK);
		finish();
	    }
	}
    }

}
