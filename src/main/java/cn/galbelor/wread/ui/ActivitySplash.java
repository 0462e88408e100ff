/*
 * Shows the splash layout and posts a delayed message that opens ActivityMain and finishes this
 * screen. The delay is 2000 ms when the user id is 0 and 1200 ms otherwise. Whenever the window
 * gains focus, a preload message updates Umeng online config, runs the one-time shortcut deletion
 * and creation, and preloads app data. The handler holds the activity weakly and drops messages
 * once it is gone, and onDestroy removes pending messages.
 */
package cn.galbelor.wread.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

/**
 * 启动页
 */
public class ActivitySplash extends Activity {

	/**
	 * Message codes; handleMessage treats any code other than kPreLoadData as the end of the
	 * splash.
	 */
	private static final int kPreLoadData = 26;
	private static final int kWelcomeOver = 27;
	
	private Handler handler = new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		// 在启动页显示一段时间，未登录用户停留更久
		if (0 == AppInstances.getAccount().getUserId()) {
			handler.sendEmptyMessageDelayed(kWelcomeOver, 2000);
		} else {
			handler.sendEmptyMessageDelayed(kWelcomeOver, 1200);
		}
		
		
	}
	
	
	@Override
	protected void onDestroy() {
		// Removes pending messages so the main screen is not opened after the splash is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Focus can be gained more than once, so preloading may repeat; the shortcut steps are
			// guarded by preference flags.
			handler.sendEmptyMessage(kPreLoadData);	// 加载数据
		}
		
	}
	
	/**
	 * 首次启动时添加桌面快捷方式
	 */
	public void tryAddShortcut() {
		SharedPreferences pf = AppController.instance().getCommonPreference();
		final String addShortcut1 = "addShortcut1";
		if (!pf.getBoolean(addShortcut1, false)) {
			String appName = getString(R.string.app_name);
			CharSequence appLabel = AppController.instance().getApplicationInfo().loadLabel(getPackageManager());
			
			// On a mismatch the flag stays false, so the check repeats on every later launch until
			// the names match.
			if(!appName.equals(appLabel)) {		// 应用名与标签不一致时不添加
				LogEx.i("appName: " + appName + ", appLabel: " + appLabel);
				return;
			}
			
			SharedPreferences.Editor editor = pf.edit();
			editor.putBoolean(addShortcut1, true);
			editor.commit();
			LogEx.i("addShortcut: " + appName);
			AndroidPlatformUtil.addShortcut(this, R.drawable.ic_launcher, ActivitySplash.class, appName);
		}
	}
	
	/**
	 * 删除“微读”的快捷方式
	 */
	public void tryDeleteShortcut() {
		SharedPreferences pf = AppController.instance().getCommonPreference();
		final String delShortcut = "delShortcut";
		// The flag is stored before deleting, so deletion is attempted only once per install.
		if (!pf.getBoolean(delShortcut, false)) {
			SharedPreferences.Editor editor = pf.edit();
			editor.putBoolean(delShortcut, true);
			editor.commit();
			LogEx.i("deleteShortcut: 微读");
			AndroidPlatformUtil.deleteShortcut(this, ActivitySplash.class, "微读");
		}
	}
	
	static class MyHandler extends Handler {
		
		WeakReference<ActivitySplash> mActivity;
		
        MyHandler(ActivitySplash activity) {
            mActivity = new WeakReference<ActivitySplash>(activity);
        }
        
		@Override
		public void handleMessage(Message msg) {
			ActivitySplash theActivity = mActivity.get();
			// If the activity has been collected, the message is ignored.
			if (theActivity != null) {
				if (kPreLoadData == msg.what) {
					// 向友盟服务器请求更新在线参数
					MobclickAgent.updateOnlineConfig(theActivity);
					
					theActivity.tryDeleteShortcut();
					theActivity.tryAddShortcut();
					// 主控加载预存库数据
					AppController.instance().preloadBeforeEnterApp();
				} else {
					// The delayed kWelcomeOver message ends here: opens the main screen and closes
					// the splash.
					ActivityMain.open(theActivity);
					theActivity.finish();
				}
			}
		}
    }

}
