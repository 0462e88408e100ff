/*
 * Profile screen showing the user's avatar and nickname, or a login prompt for a guest, plus menu
 * items and two switches: night skin and automatic article caching on Wi-Fi.
 * updateViewsByLoginState picks the header views from the account's guest state, both at setup and
 * on every resume. changeViewsSkinModeTo restyles the header, dividers, items and switches for day
 * or night. Each click opens the matching screen or flips a setting, then reports a my_profile
 * analytics event with a tag naming the action.
 */
package cn.galbelor.wread.ui.my;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.Account;
import cn.galbelor.wread.background.account.UpdateMemberInfoTask;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.ActivityMain;
import cn.galbelor.wread.ui.my.account.ActivityAccountInfo;
import cn.galbelor.wread.ui.my.account.ActivityLogin;
import cn.galbelor.wread.ui.my.pubaccountimport.ActivityImportPubAccountIntroduce;
import cn.galbelor.wread.ui.widget.PictureView;

import java.util.ArrayList;

public class ActivityMy extends ActivityBase implements
		UpdateMemberInfoTask.OnUpdateMemeberInfoListener, View.OnClickListener {

	/**
	 * Request codes passed when opening the account info and setting screens.
	 */
	private static final int kAvatarAndNickName = 102;
	private static final int kSetting = 103;

	private Account account;
	private AppAttriManager appAttriManager;

	private PictureView ivAvatar;
	private TextView tvName;
	private LinearLayout linearAvatarAndNickName;

	private TextView tvFavorite;
	private TextView tvFeedback;
	private TextView tvAppRec;
	private TextView tvNightMode;
	private RelativeLayout rlSkinModeItem;
	private View vSKinModeSwitch;
	private TextView tvImportOfficialAccount;

	private View flWIFICacheItem;
	private View vWIFICacheSwitch;
	private TextView mtvWiFiCache;

	/**
	 * Views restyled together on every skin change; getViews fills both lists.
	 */
	private ArrayList<View> mDividerLines = new ArrayList<View>();
	private ArrayList<TextView> tvItems = new ArrayList<TextView>();

	@Override
	protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {

		// The mode argument is not read; the skin currently set in the manager decides the
		// styling.
		if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
			navBar.setRightImageResource(R.drawable.set_icon);

			linearAvatarAndNickName
					.setBackgroundResource(R.drawable.common_item_click_selector);
			for (View dividerLine : mDividerLines) {
				dividerLine.setBackgroundResource(R.color.divide_line_day);
			}
			for (TextView tvItem : tvItems) {
				tvItem.setBackgroundResource(R.drawable.common_item_click_selector);
				tvItem.setTextColor(getResources().getColor(R.color.text_color_gray_22));
			}

			rlSkinModeItem
					.setBackgroundResource(R.drawable.common_item_click_selector);
			vSKinModeSwitch
					.setBackgroundResource(R.drawable.my_skin_mode_selector);
			// The skin switch is selected exactly in night mode, matching initViews.
			vSKinModeSwitch.setSelected(false);
			tvNightMode.setTextColor(getResources().getColor(
					R.color.text_color_gray_22));
			tvName.setTextColor(getResources().getColor(
					R.color.text_color_gray_22));

			flWIFICacheItem
					.setBackgroundResource(R.drawable.common_item_click_selector);
			// Only the Wi-Fi switch's drawable changes here; its selected state keeps following
			// the cache setting.
			vWIFICacheSwitch
					.setBackgroundResource(R.drawable.my_skin_mode_selector);
			mtvWiFiCache.setTextColor(getResources().getColor(
					R.color.text_color_gray_22));

		} else {
			navBar.setRightImageResource(R.drawable.set_icon_night);

			linearAvatarAndNickName
					.setBackgroundResource(R.drawable.item_click_selector_night);
			for (View dividerLine : mDividerLines) {
				dividerLine.setBackgroundResource(R.color.divide_line_night);
			}
			for (TextView tvItem : tvItems) {
				tvItem.setBackgroundResource(R.drawable.item_click_selector_night);
				tvItem.setTextColor(getResources().getColor(
						R.color.text_color_gray_80));
			}

			rlSkinModeItem
					.setBackgroundResource(R.drawable.item_click_selector_night);
			vSKinModeSwitch
					.setBackgroundResource(R.drawable.my_skin_mode_night_selector);
			vSKinModeSwitch.setSelected(true);
			tvNightMode.setTextColor(getResources().getColor(
					R.color.text_color_gray_80));
			tvName.setTextColor(getResources().getColor(
					R.color.text_color_gray_80));

			flWIFICacheItem
					.setBackgroundResource(R.drawable.item_click_selector_night);
			vWIFICacheSwitch
					.setBackgroundResource(R.drawable.my_skin_mode_night_selector);

			mtvWiFiCache.setTextColor(getResources().getColor(
					R.color.text_color_gray_80));

		}

	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_my_info;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked again on every resume so that returning from the login or account screens shows
		// the current name and avatar.
		updateViewsByLoginState();
		UMAnalyticsHelper.reportEvent(this, "my_profile", "页面进入事件");
	}

	@Override
	public boolean initData() {
		account = AppInstances.getAccount();
		appAttriManager = AppInstances.getAppAttriManager();
		return true;
	}

	@Override
	public void getViews() {
		ivAvatar = (PictureView) findViewById(R.id.ivAvatar);
		tvName = (TextView) findViewById(R.id.tvBaseName);
		linearAvatarAndNickName = (LinearLayout) findViewById(R.id.linearAvatarAndNickName);

		tvFavorite = (TextView) findViewById(R.id.tvFavorite);
		tvFeedback = (TextView) findViewById(R.id.tvFeedback);
		tvAppRec = (TextView) findViewById(R.id.tvAppRec);
		tvNightMode = (TextView) findViewById(R.id.tvNightMode);
		rlSkinModeItem = (RelativeLayout) findViewById(R.id.rlSkinModeItem);
		vSKinModeSwitch = findViewById(R.id.vSKinModeSwitch);

		flWIFICacheItem = findViewById(R.id.flWIFICacheItem);
		vWIFICacheSwitch = findViewById(R.id.vWIFICacheSwitch);
		mtvWiFiCache = (TextView) findViewById(R.id.tvArticleCache);
		tvImportOfficialAccount = (TextView) findViewById(R.id.tvImportOfficialAccount);

		tvItems.add(tvFavorite);
		tvItems.add(tvFeedback);
		tvItems.add(tvImportOfficialAccount);
		tvItems.add(tvAppRec);

		mDividerLines.add(findViewById(R.id.dividerLine1));
		mDividerLines.add(findViewById(R.id.dividerLine2));
		mDividerLines.add(findViewById(R.id.dividerLine3));
		mDividerLines.add(findViewById(R.id.dividerLine5));
		mDividerLines.add(findViewById(R.id.dividerLine6));
		mDividerLines.add(findViewById(R.id.dividerLine7));
		mDividerLines.add(findViewById(R.id.dividerLine8));
		mDividerLines.add(findViewById(R.id.dividerLine9));
		mDividerLines.add(findViewById(R.id.dividerLine10));
	}

	@Override
	public void initViews() {
		ivAvatar.setMaskBackgroundRes(R.drawable.avatar_mask);
		// Selected means the night skin.
		vSKinModeSwitch.setSelected(!_appAttriManager.currentSkinIsDayMode());
		vWIFICacheSwitch.setSelected(AppInstances.getAppAttriManager()
				.isSubscribeArticleCacheEnable());
		updateViewsByLoginState();
	}

	@Override
	protected void registerListeners() {
		navBar.getRightView().setOnClickListener(this);
		linearAvatarAndNickName.setOnClickListener(this);
		tvFavorite.setOnClickListener(this);
		tvFeedback.setOnClickListener(this);
		vSKinModeSwitch.setOnClickListener(this);
		vWIFICacheSwitch.setOnClickListener(this);
		tvImportOfficialAccount.setOnClickListener(this);
		tvAppRec.setOnClickListener(this);
	}

	private void updateViewsByLoginState() {
		// Both branches set the header text and color and reload the avatar from the account.
		if (account.isGuest()) {
			initUnLoginViews();
		} else {
			initLoggedViews();
		}
	}

	private void initLoggedViews() {
		String nickName = account.getNickName();
		tvName.setText(nickName);
		if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
			tvName.setTextColor(getResources().getColor(
					R.color.text_color_gray_22));
		} else {
			tvName.setTextColor(getResources().getColor(
					R.color.text_color_gray_80));
		}
		initAvatar();
	}

	private void initUnLoginViews() {
		tvName.setText("登录后可同步您的订阅");
		if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
			tvName.setTextColor(getResources().getColor(R.color.gray_b2));
		} else {
			tvName.setTextColor(getResources().getColor(
					R.color.text_color_gray_50));
		}
		initAvatar();
	}

	private void initAvatar() {
		ivAvatar.setData(account.getAvatar(), ImageView.ScaleType.CENTER_CROP, true);
	}

	@Override
	public void onClick(View view) {
		// tag stays empty for clicks with no tag of their own, such as the import and app items or
		// favorites for a guest, and that empty tag is still reported below.
		String tag = "";
		switch (view.getId()) {
		case R.id.tvImportOfficialAccount:
			ActivityImportPubAccountIntroduce.open(this);
			UMAnalyticsHelper.reportEvent(this, "import", "导入公众号页面进入_从我的");
			break;
		case R.id.linearAvatarAndNickName:
			// A guest goes to login; a member opens account info with request code 102.
			if (account.isGuest()) {
				tag = "“登录后可同步你的订阅” 点击事件（未登录状态）";
				ActivityLogin.open(this);
			} else {
				tag = "“个人信息”点击事件（登录状态）";
				ActivityAccountInfo.open(this, ActivityMy.kAvatarAndNickName);
			}
			break;
		case R.id.tvFavorite:
			if (AppInstances.getAccount().isGuest()) {
				ActivityLogin.open(this);
			} else {
				tag = "“我的收藏”点击事件";
				ActivityMyFavourite.open(this);
			}
			break;
		case R.id.tvFeedback:
			tag = "“意见反馈”点击事件";
			ActivityMain.feedback();
			break;
		case R.id.tvAppRec:
			ActivityAppRecomment.open(this);
			break;
		case R.id.vSKinModeSwitch:
			// changeSkin toggles first, so the tag reads the new state: ending in day mode means
			// night mode was just turned off.
			this._appAttriManager.changeSkin();
			if (_appAttriManager.currentSkinIsDayMode()) {
				tag = "夜间模式关闭";
			} else {
				tag = "夜间模式开启";
			}
			break;
		case R.id.vWIFICacheSwitch:
			// The setting is toggled first, then the switch and the tag read back the stored
			// value.
			this.appAttriManager.switchSubscribeArticleCache();
			vWIFICacheSwitch.setSelected(appAttriManager
					.isSubscribeArticleCacheEnable());
			if (appAttriManager.isSubscribeArticleCacheEnable()) {
				tag = "WIFI下自动缓存打开";
			} else {
				tag = "WIFI下自动缓存关闭";
			}
			break;
		case R.id.vgNavbarRight:
			tag = "“设置”按钮点击事件";
			ActivitySetting.open(this, kSetting);
			break;
		}
		// One my_profile event per click, whichever view was clicked.
		UMAnalyticsHelper.reportEvent(this, "my_profile", tag);
	}

	@Override
	public void onMemberInfoUpdateFinished(boolean res, String errorMessage) {
		// On success only the logged-in header is redrawn; on failure the error message is shown
		// as a short toast.
		if (res) {
			initLoggedViews();
		} else {
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		}
	}

}
