/*
 * Shows one day's recommended public accounts in a query list screen. Callers start it through
 * open, which packs the day time and title as extras. initData reads them back and builds the day
 * list and its adapter, and initQueryListView then binds both to the list view. While the screen
 * is open it listens for up-state changes, and it redraws the adapter on those and on skin
 * changes. onDestroy releases the adapter's items and stops listening.
 */
package cn.galbelor.wread.ui.discovery.recommend;

import android.app.Activity;
import android.content.Intent;

import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.discovery.recommend.RecommendDayPubAccountList;
import cn.galbelor.wread.background.discovery.recommend.RecommendUpManager;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.ui.common.ActivityQueryListViewContainer;

public class DayRecommendActivity extends ActivityQueryListViewContainer implements
		RecommendUpManager.OnUpStateUpdateListener {
	
	/**
	 * These extra keys are shared by open and initData, so both must use the same names.
	 */
	private static final String kKeyTime = "key_time";
	private static final String kKeyTitle = "key_title";

	private RecommendDayPubAccountList mDayList;
	private RPubAccountAdapter mAdapter;
	
	private String mTitle;
	private long mTime;

	public static void open(Activity activity, long time, String title) {
		Intent intent = new Intent(activity, DayRecommendActivity.class);
		intent.putExtra(kKeyTime, time);
		intent.putExtra(kKeyTitle, title);
		activity.startActivity(intent);
	}
	
	@Override
	protected QueryListView createQueryListView() {
		return new QueryListView(this);
	}

	@Override
	protected String setTitle() {
		return mTitle;
	}

	@Override
	protected void initQueryListView() {
		queryListView.init(mDayList, mAdapter);

	}

	@Override
	protected boolean initData() {
		mTitle = getIntent().getExtras().getString(kKeyTitle);
		// A missing time extra falls back to 0.
		mTime = getIntent().getExtras().getLong(kKeyTime, 0);
		mDayList = new RecommendDayPubAccountList(mTime);
		mAdapter = new RPubAccountAdapter(this, mDayList, PubAccountFrom.kRecommend);
		
		return true;
	}

	@Override
	protected void registerListeners() {
		super.registerListeners();
		// Paired with the unregister call in onDestroy.
		AppInstances.getRecommendUpManager().registerOnUpStateUpdateListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAdapter.clear();
		AppInstances.getRecommendUpManager().unregisterOnUpStateUpdateListener(this);
	}

	@Override
	protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onUpStateUpdate() {
		mAdapter.notifyDataSetChanged();
	}
}
