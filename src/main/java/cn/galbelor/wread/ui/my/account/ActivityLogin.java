/*
 * Shows a login screen that accepts phone-plus-password login or QQ, WeChat and Sina social login.
 * Callers may pass a Serializable attachData, which is handed back unchanged with RESULT_OK on any
 * successful path. Password login is validated in onClick, sent through AccountTask, and its
 * outcome comes back in onLoginFinished. Register and find-password screens are started for a
 * result, and their RESULT_OK also counts as logged in. A progress HUD is shown while a login runs
 * and dismissed in onLoginFinished.
 */
package cn.galbelor.wread.ui.my.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.StringUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.AccountTask;
import cn.galbelor.wread.background.account.UserLoginTask.OnLoginFinishedListener;
import cn.galbelor.wread.background.manager.AppAttriManager.SkinModeType;
import cn.galbelor.wread.background.utils.SocialLoginManager.LoginStartListener;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.Serializable;

public class ActivityLogin extends ActivityBase implements OnClickListener,
		OnLoginFinishedListener, LoginStartListener {

	private static final int kReqRegister = 102;
	private static final int kReqFindPassword = 103;
	private static final String kLoginProgressText = "登录中...";
	public static final String kDefaultLoginTips = "请先登录哦";
	/**
	 * Extra key used both for the incoming attachData and for the result Intent, so the caller
	 * reads it back under the same key.
	 */
	public static final String kKeyAttachData = "attachData";

	private TextView tvRegister;
	private Button bnLogin;
	private EditText etUsername;
	private EditText etPassword;

	private Serializable _attachData;
	private TextView tvForgetPassword;

	/**
	 * 该方法用于直接打开登录界面；如有tips的话,就是Toast提示。
	 */
	public static void open(Context context) {
		// Starts without a request code, so the caller receives no result from this screen.
		open(context, null);
	}

	public static void open(Context context, String tips) {
		Intent intent = new Intent(context, ActivityLogin.class);
		context.startActivity(intent);
		ToastUtil.showLENGTH_SHORT(tips);
	}

	public static void open(Activity activity, int requestCode, String tips) {
		open(activity, requestCode, tips, null);
	}

	/**
	 * attachData is only put in the Intent when non-null, and it is returned untouched on success.
	 * It lets the caller resume whatever action required login.
	 */
	public static void open(Activity activity, int requestCode, String tips,
			Serializable attachData) {
		Intent intent = new Intent(activity, ActivityLogin.class);
		if (attachData != null) {
			intent.putExtra(kKeyAttachData, attachData);
		}
		activity.startActivityForResult(intent, requestCode);
		ToastUtil.showLENGTH_SHORT(tips);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    protected int getLayoutResId() {
	return R.layout.activity_ac_login;
    }

    @Override
    protected void changeViewsSkinModeTo(SkinModeType skinMode) {
    }

	@Override
	protected boolean initData() {
		// Stays null when the caller passed no attachData.
		_attachData = getIntent().getSerializableExtra(kKeyAttachData);
		return true;
	}

    @Override
    protected void getViews() {
	tvRegister = (TextView) findViewById(R.id.tvRegister);
	bnLogin = (Button) findViewById(R.id.bnLogin);
	etUsername = (EditText) findViewById(R.id.textUsername);
	etPassword = (EditText) findViewById(R.id.textPassword);
	tvForgetPassword = (TextView) findViewById(R.id.tvForgetPassword);
    }
    
	@SuppressWarnings("deprecation")
	@Override
	protected void initViews() {
	    etPassword.setInputType(129);
	}

    @Override
    protected void registerListeners() {
	tvRegister.setOnClickListener( this);
	bnLogin.setOnClickListener( this);
	tvForgetPassword.setOnClickListener( this);
	findViewById(R.id.viewQQLogin).setOnClickListener(this);
	findViewById(R.id.viewWXLogin).setOnClickListener(this);
	findViewById(R.id.viewSinaLogin).setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bnLogin:
			String username = etUsername.getText().toString().trim();
			String password = etPassword.getText().toString().trim();
			// Checks phone format first, then password format; only when both pass is a request
			// sent. performClick sends focus back to the offending field.
			if (!StringUtil.checkPhoneNum(username)) {
				ToastUtil.showLENGTH_SHORT("手机号码格式错误");
				etUsername.performClick();
			} else if (!StringUtil.checkPassword(password)) {
				ToastUtil.showLENGTH_SHORT("密码格式错误");
				etPassword.performClick();
			} else {
				tryLogin();
			}
			break;
		case R.id.tvForgetPassword: // Forget password.
			ActivityFindPasswordInputPhoneNumber.open(this,
					kReqFindPassword);
			break;
		case R.id.viewQQLogin:
			socialLogin(SHARE_MEDIA.QQ);
			break;
		case R.id.viewWXLogin:
			socialLogin(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.viewSinaLogin:
			socialLogin(SHARE_MEDIA.SINA);
			break;
		case R.id.tvRegister: // Register.
			ActivityInputPhoneNumber.open(this, kReqRegister);
			break;
		default:
			break;
		}
	}

	private void tryLogin() {
		// Reads the fields again instead of taking them as arguments; onClick has already
		// validated them.
		String username = etUsername.getText().toString().trim();
		String password = etPassword.getText().toString().trim();

		AndroidPlatformUtil.hideSoftInput(this);
		
		SDProgressHUD.showProgressHUB(this, kLoginProgressText);
		AccountTask accountTask = AppInstances.getAccountTask();
		// This activity is the listener, so the HUD shown above is dismissed in onLoginFinished.
		accountTask.userLogin(username, password, this);
	}

	private void socialLogin(SHARE_MEDIA platform) {
        // This activity is passed both as the context and as the listeners. onLoginStart shows the
        // HUD when the social login begins.
        AppInstances.getSocialLoginManager().login(this, platform, this, this);
	}

	/**
	 * Common success path for direct login, registration and password recovery; it echoes
	 * attachData back to the caller.
	 */
	private void finishWithResultOk() {
		Intent intent = new Intent();
		if (_attachData != null) {
			intent.putExtra(kKeyAttachData, _attachData);
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onLoginFinished(boolean res, int errorCode, String errorMessage) {
		SDProgressHUD.dismiss(this);
		if (res) {
			finishWithResultOk();
		} else {
			ToastUtil.showLENGTH_SHORT(errorMessage);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code keeps the login screen open.
		if (requestCode == kReqRegister) {
			if (resultCode == RESULT_OK) {
				finishWithResultOk();
			}
		} else if (requestCode == kReqFindPassword) {
			if (resultCode == RESULT_OK) {
				finishWithResultOk();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a social login still in progress so it does not report back to a destroyed
		// screen; it is skipped when no manager was ever created.
		if (AppInstances.sSocialLoginManager != null) {
			AppInstances.sSocialLoginManager.cancelLogin();
		}
	}

	@Override
	public void onLoginStart() {
		SDProgressHUD.showProgressHUB(this, kLoginProgressText);
	}

}
