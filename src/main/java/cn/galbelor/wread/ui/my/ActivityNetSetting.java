/*
 * Lets the user pick one of three image modes for mobile data and stores the choice through the
 * app attribute manager. initData fetches that manager, initViews marks the row that matches the
 * stored mode, and registerListeners wires the back button and the three rows to onClick. Picking
 * a row highlights it, saves mode 1, 2 or 3 and closes the screen. Every click also sends an
 * analytics event.
 */
package cn.galbelor.wread.ui.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.widget.NavigationBar;

public class ActivityNetSetting extends ActivityBase implements View.OnClickListener {
	private NavigationBar	navBar;
	/**
	 * The three tappable rows; ivGood, ivBetter and ivBest below are their selection markers.
	 */
	private RelativeLayout relaGood;
	private RelativeLayout relaBetter;
	private RelativeLayout relaBest;	
	private ImageView	   ivGood;
	private ImageView	   ivBetter;
	private ImageView	   ivBest;
	/**
	 * Holds the stored mode; assigned in initData before initViews reads it.
	 */
	private AppAttriManager appAttriManager;


	
	public static void open(Context context) {
		Intent intent = new Intent(context, ActivityNetSetting.class);
		context.startActivity(intent);
	}

    @Override
    protected void onResume() {
        super.onResume();
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventSetting, UMAnalyticsHelper.kTagSettingWwanEnter);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_net_setting;
    }

    @Override
	protected boolean initData() {
		appAttriManager = AppInstances.getAppAttriManager();
		return true;
	}

	@Override
	protected void getViews() {
		navBar = (NavigationBar) findViewById(R.id.navBar);
		ivGood = (ImageView) findViewById(R.id.ivGood);
		ivBetter = (ImageView) findViewById(R.id.ivBetter);
		ivBest = (ImageView) findViewById(R.id.ivBest);
		relaBest = (RelativeLayout) findViewById(R.id.relaBest);
		relaBetter = (RelativeLayout) findViewById(R.id.relaBetter);
		relaGood = (RelativeLayout) findViewById(R.id.relaGood);
	}

    @Override
	protected void initViews() {
		// Mode 1 selects ivGood and mode 2 selects ivBetter; any other value, 3 or not, falls
		// through to ivBest.
		final int mode = appAttriManager.getCurrentDataImageMode();
		if (mode == 1) {
			setCurrentSelected(ivGood);
		}else if (mode == 2) {
			setCurrentSelected(ivBetter);
		}else {
			setCurrentSelected(ivBest);
		}
	}

	@Override
	protected void registerListeners() {
		navBar.getLeftView().setOnClickListener(this);
		relaBest.setOnClickListener(this);
		relaBetter.setOnClickListener(this);
		relaGood.setOnClickListener(this);
	}

	@Override
	protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {

	}

	@Override
	public void onClick(View v) {
        String tag = "";
		// Mapping used here: relaGood saves 1, relaBetter saves 2 and relaBest saves 3, matching
		// the branches in initViews.
		switch (v.getId()) {
		case R.id.relaBest:
			tag = UMAnalyticsHelper.kTagSettingWwanBigImage;
			setCurrentSelected(ivBest);
			appAttriManager.changeDataImageMode(3);
			// finish() only schedules the close, so the analytics call after the switch still
			// runs.
			finish();
			break;
		case R.id.relaBetter:
			tag = UMAnalyticsHelper.kTagSettingWwanSmallImage;
			setCurrentSelected(ivBetter);
			appAttriManager.changeDataImageMode(2); 
			finish();
			break;
		case R.id.relaGood:
            tag = UMAnalyticsHelper.kTagSettingWwanNoImage;
			setCurrentSelected(ivGood);
			appAttriManager.changeDataImageMode(1); 
			finish();
			break;
		case R.id.vgNavbarLeft:
			// Back closes without changing the mode, and the event below still fires with tag at
			// its initial value.
			finish();
			break;

		default:
			break;
		}
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventSetting, tag);
	}

	/**
	 * Clears all three markers before setting one, so at most one row shows as selected
	 * afterwards.
	 */
	private void setCurrentSelected(ImageView iv){
		ivGood.setSelected(false);
		ivBetter.setSelected(false);
		ivBest.setSelected(false);
		iv.setSelected(true);
	}
}
