/*
 * Hosts the three-tab home screen (subscribe, discovery, my), where each tab runs its own activity
 * inside a TabHost. onCreate calls initData, getViews, initViews and registerListeners in that
 * order. This way the managers and the TabHost exist before tabs are added, and the badge views
 * exist before listeners or skin changes touch them. NotifyManager callbacks drive the subscribe
 * count badge and the discovery red dot, and AppAttriManager callbacks restyle the tabs for day or
 * night. onDestroy unregisters the listeners, clears the static feedback agent and calls the
 * controller's exit cleanup.
 */
package cn.galbelor.wread.ui;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydevex.ui.widget.SDAlertDlg;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.manager.NotifyManager;
import cn.galbelor.wread.background.subscribe.SubscribedAccountManager;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.discovery.ActivityDiscovery;
import cn.galbelor.wread.ui.my.ActivityMy;
import cn.galbelor.wread.ui.my.pubaccountimport.ActivityImportPubAccountIntroduce;
import cn.galbelor.wread.ui.subscribe.ActivitySubscribe;
import cn.galbelor.wread.ui.utils.OpenActivityUtils;

import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

/**
 * UI：程序主页面（订阅、发现、我的）
 */
public class ActivityMain extends TabActivity 
	implements AppAttriManager.OnChangeSkinModeListener, NotifyManager.SubscribeNotifyUpdateListener, View.OnClickListener, NotifyManager.DiscoveryNotifyListener {

	// 新用户引导页的请求码
	public static final int KEY_START_GUIDE_ACTIVITY_REQUEST_CODE = 1001;
	/**
	 * Preference flag, read as true when absent; initViews stores false after the first check, so
	 * the new-user guide check runs once per install.
	 */
	public static final String kKeyShowGuide = "key_show_guide";
	/**
	 * Preference flag, read as true when absent; set to false as soon as the import alert is
	 * shown, whichever button the user picks.
	 */
	public static final String kKeyShowOfficialAccountAlert = "key_show_official_account_alert";
	/**
	 * Starts at 0, so the first back press is always far outside the 3000 ms window and only shows
	 * the toast.
	 */
	private long lastBackPress = 0;

	public static void open(Context context) {
		Intent intent = new Intent(context, ActivityMain.class);
		// NEW_TASK lets a non-activity context start this screen; CLEAR_TOP finishes any
		// activities above an existing instance in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void feedback() {
		// sFeedbackAgent is assigned in initData and nulled in onDestroy, so call this only while
		// a main screen is alive.
		sFeedbackAgent.startFeedbackActivity();
	}

	// GLOBAL
	private AppAttriManager _appAttriManager;
	private NotifyManager _notifyManager;
	private SubscribedAccountManager mSubscribedAccountManager;
	/**
	 * Static so feedback() can be called without an instance.
	 */
	private static FeedbackAgent sFeedbackAgent;

	// 界面控件
	private TabHost tabHost;

	/**
	 * Tags name the tabs for setCurrentTabByTag and tell addTab which badge view to keep.
	 */
	private final static String kTabSubscribe = "tab_subscribe";
	private final static String kTabDiscovery = "tab_discovery";
	private final static String kTabMy = "tab_my";
	//tab view
	private View tabSubscribe;
	private View tabDiscovery;

	// 订阅标签页面的消息提醒图标remind flag
	private TextView tvSubscribePageIcon;
	// 发现标签页面消息提醒图标
	private View vDiscoveryFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		initData();
		getViews();
		initViews();
		registerListeners();

		// Runs after registerListeners, so any result reported to the listeners can reach the
		// badge views.
		_notifyManager.checkSubscribeNotify();	// 检查公众号更新消息
		_notifyManager.checkDiscoveryNotify();

		// Applies the current skin once at start; it needs the tab views that initTabs created,
		// since changeSkinModeTo reads three of them.
		changeSkinModeTo(_appAttriManager.getCurrentSkinMode());	// 刷新皮肤（日间/夜间）
		handleIntent(getIntent());
		// With zero subscribed accounts this switches to discovery; otherwise the first tab added,
		// subscribe, stays current.
		setCurrentTab();
	}

	private void setCurrentTab() {
		if (AppInstances.getSubscribedAccountManager().itemCount() == 0) {
			getTabHost().setCurrentTabByTag(kTabDiscovery);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// After passing the intent on, it reads the ActivityType extra, which defaults to 0 when
		// absent.
		handleIntent(intent);

		// 检查是订阅通知消息（通知点击）
		OpenActivityUtils.ActivityType type = OpenActivityUtils.ActivityType.valueOf(
				intent.getIntExtra("ActivityType", 0));
		// 查看是否需要显示订阅更新信息
		if(OpenActivityUtils.ActivityType.kNotifySubscribeUpdate == type) {
			// 显示订阅标签页
			tabHost.setCurrentTabByTag(kTabSubscribe);	// 切换到订阅标签页
			// Reached when opened from a subscribe-update notification: shows the subscribe tab
			// and then its newest articles.
			ActivitySubscribe.showAndRefreshSubscribedArticles();	// 切换到最新订阅列表
		}
	}
	
	private void handleIntent(Intent intent) {
		OpenActivityUtils.handleIntent(intent);
	}
	
	private void initData() {
		// 更新版本
		UmengUpdateAgent.update(this);
		// 日夜模式管理器
		_appAttriManager = AppInstances.getAppAttriManager();
		// 主控初始化
		AppController.instance().initWhenEnterApp();
		// 全局的通知管理器
		_notifyManager = AppInstances.getNotifyManager();
		// 同步用户反馈
		sFeedbackAgent = new FeedbackAgent(this);
		// Syncs user feedback via the Umeng agent.
		sFeedbackAgent.sync();
		mSubscribedAccountManager = AppInstances.getSubscribedAccountManager();
	}

	private void getViews() {
		tabHost = getTabHost();

		tabHost.setup();
		// The second setup call hands over the local activity manager, which tabs whose content is
		// an Intent need to run their activities.
		tabHost.setup(getLocalActivityManager());
		
	}

	/**
	 * 初始化界面相关设置
	 */
	private void initViews() {
		// 初始化TAB页面
		initTabs();

		// The guide opens only with no subscribed accounts, but the flag is cleared either way, so
		// a user who already has accounts never sees it later.
		if (AppInstances.getCommonPreference().getBoolean(kKeyShowGuide, true)) {
			if (AppInstances.getSubscribedAccountManager().itemCount() == 0) {
				GuideForNewUserActivity.open(this);
			}

			AppInstances.getCommonPreference().edit().putBoolean(kKeyShowGuide, false).commit();
		}



		if (AppInstances.getCommonPreference().getBoolean(kKeyShowOfficialAccountAlert, true)) {
			SDAlertDlg dlg = SDAlertDlg.showDlg("一键导入公众号", "点击 \"我的\" > \"导入公众号\" 就能一键导入微信订阅的公众号了", this,
					new SDAlertDlg.SDAlertDlgClickListener() {
						@Override
						public void onAlertDlgClicked(boolean confirmBtnClicked) {
							// Only the confirm button opens the import introduction and reports
							// the analytics event; cancel just closes the dialog.
							if (confirmBtnClicked) {
								ActivityImportPubAccountIntroduce.open(ActivityMain.this);
								UMAnalyticsHelper.reportEvent(ActivityMain.this, "import", "导入公众号页面进入_从弹窗");
							}
						}
					});
			dlg.setConfirmTip("立即导入");
			AppInstances.getCommonPreference().edit().putBoolean(kKeyShowOfficialAccountAlert, false).commit();
		}
	}

	private void initTabs() {
		// 添加TAB页
		tabSubscribe = addTab(R.drawable.icon_tab_bar_subscribe_item_selector, kTabSubscribe, ActivitySubscribe.class, "订阅");
		// Indicator views of subscribe and discovery are kept for click handling; the "my" tab's
		// view is not stored.
		tabDiscovery = addTab(R.drawable.icon_tab_bar_discovery_item_selector, kTabDiscovery, ActivityDiscovery.class, "发现");
		addTab(R.drawable.icon_tab_bar_my_item_selector, kTabMy, ActivityMy.class, "我的");
	}

	/**
	 * Inflates a tab indicator with icon and label, adds the tab whose content is the given
	 * activity, and returns the indicator view.
	 */
	private View addTab(int tabIconResId, String tag, Class<?> tabActivity, String text) {
		View tab_page = View.inflate(this, R.layout.view_main_tab_item, null);
		ImageView icon = (ImageView) tab_page.findViewById(R.id.iconTabItem);
		icon.setImageResource(tabIconResId);
		TextView textView = (TextView) tab_page.findViewById(R.id.textTabItem);
		textView.setText(text);

		// Badge views come from their own tab's indicator; they must be found here before
		// changeSkinModeTo or notify callbacks use them.
		if(tag.equals(kTabSubscribe)) {
			tvSubscribePageIcon = (TextView) tab_page.findViewById(R.id.tvFlagNotify);
		}
		if(tag.equals(kTabDiscovery)) {
			vDiscoveryFlag = tab_page.findViewById(R.id.vFlagNotify);
		}

		Intent intent = new Intent(this, tabActivity);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tab_page)
				.setContent(intent);
		tabHost.addTab(tabSpec);

		return tab_page;
	}

	private void registerListeners() {
		_appAttriManager.registerOnChangeSkinModeListener(this);	// 监听日/夜间模式显示变化
		_notifyManager.registerSubscribeNotifyUpdateListener(this);	// 监听订阅更新响应
		_notifyManager.registerDiscoveryNotifyListener(this);
		// Setting a click listener on these indicators replaces the TabWidget's own tab-switch
		// handler, so onClick must switch tabs itself.
		tabSubscribe.setOnClickListener(this);
		tabDiscovery.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		long current = System.currentTimeMillis();
		// Exits only if pressed again within 3000 ms: a press at 10000 shows the toast, one at
		// 12500 finishes, and one at 13500 would toast again.
		if (current - lastBackPress < 3000) {
			finish();
		} else {
			Toast.makeText(this, "再按一次返回键，退出程序", Toast.LENGTH_SHORT).show();
			lastBackPress = current;
		}
	}
	
	/**
	 * 切换日间或夜间模式(切换Theme)
	 */
	@Override
	public void changeSkinModeTo(AppAttriManager.SkinModeType to) {
	    // The count 3 and the icon indexes below follow the order of initTabs; adding or removing
	    // a tab means changing both.
	    ImageView[] tabIcons = new ImageView[3];
		for (int i = 0; i < 3; i++) {

			View v = getTabWidget().getChildTabViewAt(i);
			TextView textView = (TextView) v.findViewById(R.id.textTabItem);
			tabIcons[i] = (ImageView) v.findViewById(R.id.iconTabItem);
			
			// A mode that is neither Night nor Day leaves colors unchanged, while the icon block
			// below still gives it the day icons.
			if(AppAttriManager.SkinModeType.Night == to) 
			{
				v.findViewById(R.id.frameTabWeight).setBackgroundColor(getResources().getColor(R.color.bg_33));
				v.findViewById(R.id.viewDivide).setBackgroundColor(getResources().getColor(R.color.text_color_gray_50));
				textView.setTextColor(getResources().getColorStateList(R.color.tab_item_tvcolor_selector_night));
				tvSubscribePageIcon.setBackgroundResource(R.drawable.number_bg_red_night);
				vDiscoveryFlag.setBackgroundResource(R.drawable.redpoint_night);
			}
			else if(AppAttriManager.SkinModeType.Day == to)
			{
				v.findViewById(R.id.frameTabWeight).setBackgroundColor(getResources().getColor(R.color.bg_f0));
				v.findViewById(R.id.viewDivide).setBackgroundColor(getResources().getColor(R.color.divide_line_day));
				textView.setTextColor(getResources().getColorStateList(R.color.tab_item_tvcolor_selector));
				tvSubscribePageIcon.setBackgroundResource(R.drawable.number_bg_red);
				vDiscoveryFlag.setBackgroundResource(R.drawable.redpoint);
			}
		}
	        
        if(to == AppAttriManager.SkinModeType.Night) {
        	tabIcons[0].setImageResource(R.drawable.icon_tab_bar_subscribe_item_selector_night);
        	tabIcons[1].setImageResource(R.drawable.icon_tab_bar_discovery_item_selector_night);
        	tabIcons[2].setImageResource(R.drawable.icon_tab_bar_my_item_selector_night);
        } else {
        	tabIcons[0].setImageResource(R.drawable.icon_tab_bar_subscribe_item_selector);
        	tabIcons[1].setImageResource(R.drawable.icon_tab_bar_discovery_item_selector);
        	tabIcons[2].setImageResource(R.drawable.icon_tab_bar_my_item_selector);
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering balances registerListeners so the managers stop calling into a destroyed
		// activity.
		_appAttriManager.unregisterOnChangeSkinModeListener(this);
		_notifyManager.unregisterSubscribeNotifyUpdateListener(this);
		_notifyManager.unregisterDiscoveryNotifyListener();
		sFeedbackAgent = null;
		
		// Pairs with initWhenEnterApp called in initData.
		AppController.instance().clearWhenExitApp();
	}

	@Override
	public void onClick(View v) {
		if(tabSubscribe == v) {
			// Tapping the tab that is already shown refreshes its activity instead of switching.
			if ((getCurrentActivity()) instanceof ActivitySubscribe) {
				((ActivitySubscribe)getCurrentActivity()).refresh();
			} else {
				tabHost.setCurrentTabByTag(kTabSubscribe);
			}
		} else if (tabDiscovery == v) {
			if ((getCurrentActivity()) instanceof ActivityDiscovery) {
				((ActivityDiscovery)getCurrentActivity()).refresh();
			} else {
				tabHost.setCurrentTabByTag(kTabDiscovery);
			}
			// Tapping discovery always hides the red dot, whether or not it refreshed.
			vDiscoveryFlag.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSubscribeNotifyUpdate(int notifyCount) {
		// For example, 0 hides the badge, 5 shows "5", and 150 shows "99+".
		if (notifyCount <= 0) {
			tvSubscribePageIcon.setVisibility(View.GONE);	// 隐藏未读消息数
		} else {
			tvSubscribePageIcon.setVisibility(View.VISIBLE);	// 显示未读消息数
			if(notifyCount > 99) {
				tvSubscribePageIcon.setText("99+");
			} else {
				tvSubscribePageIcon.setText(Integer.toString(notifyCount));
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 社会化分享接口回调
		AppInstances.getSocialShareManager().onActivityResult(requestCode, resultCode, data);

		// After the guide returns, it switches to subscribe if the guide reported success or at
		// least one account now exists.
		if (KEY_START_GUIDE_ACTIVITY_REQUEST_CODE == requestCode) {
			// 返回
			if (RESULT_OK == resultCode || mSubscribedAccountManager.itemCount() > 0) {
				tabHost.setCurrentTabByTag(kTabSubscribe);

			}
		}
	}

	@Override
	public void onDiscoveryNotify(boolean showNotify) {
		if(showNotify) {
			// The dot is not shown while discovery is the current tab; a false value leaves the
			// dot as it is.
			if (!(getCurrentActivity() instanceof ActivityDiscovery)) {
				vDiscoveryFlag.setVisibility(View.VISIBLE);
			}
		}
	}
}
