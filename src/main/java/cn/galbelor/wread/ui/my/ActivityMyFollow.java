/*
 * Shows the subscribed public accounts in a list and opens an account's detail screen when a row
 * is tapped. initData takes the shared subscription manager and builds an adapter over it.
 * getViews, initViews and registerListeners then bind the list, the back button and the manager's
 * update callback. onCreate asks the manager to update, and each update it reports reaches
 * onListUpdate, which redraws the list; onDestroy removes that callback again.
 */
package cn.galbelor.wread.ui.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.cydevex.data.list.BaseList;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.subscribe.SubscribedAccountManager;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.pubaccount.PubAccountAdapter;
import cn.galbelor.wread.ui.pubaccount.detail.ActivityPubAccountDetail;
import cn.galbelor.wread.ui.widget.NavigationBar;

public class ActivityMyFollow extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener, BaseList.OnListUpdateListener {
	private NavigationBar	navBar;
    private ListView listView;
    private PubAccountAdapter adapter;
    /**
     * Shared manager that feeds the adapter and sends the update callbacks; it is assigned in
     * initData, not at declaration.
     */
    private SubscribedAccountManager attsListManager;

	/**
	 * Starts this screen from any context without extras.
	 */
	public static void open(Context context) {
		Intent intent = new Intent(context, ActivityMyFollow.class);
		context.startActivity(intent);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // attsListManager is only assigned in initData, so this relies on super.onCreate having
        // already run it; otherwise this line dereferences null.
        attsListManager.update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported on every resume, so coming back from a detail screen counts as another entry.
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventMyProfile, UMAnalyticsHelper.kTagMyProfileMySubscribeEnter);
    }

    @Override
	protected int getLayoutResId() {
		return R.layout.activity_my_follow_list;
	}

	@Override
	protected boolean initData() {
        attsListManager = AppInstances.getSubscribedAccountManager();
        adapter = new PubAccountAdapter(this, attsListManager, PubAccountFrom.kSubscribed, PubAccountAdapter.Type.kCommon);
		return true;
	}

	@Override
	protected void getViews() {
        listView = (ListView) findViewById(R.id.ls_myfollow);
		navBar = (NavigationBar) findViewById(R.id.navBar);
	}

	@Override
	protected void initViews() {
        listView.setAdapter(adapter);
	}

	@Override
	protected void registerListeners() {
		navBar.getLeftView().setOnClickListener(this);
        listView.setOnItemClickListener(this);
        // Paired with the unregister call in onDestroy; without it the shared manager would keep a
        // reference to this finished activity.
        attsListManager.registerOnListUpdateListener(this);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        attsListManager.unregisterOnListUpdateListener(this);
    }

    @Override
	protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the navigation bar's left view is wired to this listener, so this case is the back
		// action.
		case R.id.vgNavbarLeft:
			finish();
			break;

		default:
			break;
		}
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row's tag must be the PubAccountBaseInfo it shows; any other tag makes this
        // cast throw.
        PubAccountBaseInfo _officialAccountBaseIngo = (PubAccountBaseInfo) view.getTag();
        // The detail screen is told the account was reached from the subscribed list.
        ActivityPubAccountDetail.open(this, _officialAccountBaseIngo, PubAccountFrom.kSubscribed);
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventMyProfile, UMAnalyticsHelper.kTagMyProfileMySubscribePubaccountClick);
    }

    @Override
    public void onListUpdate() {
        // Redraws the rows from the adapter's source after the manager reports a change.
        adapter.notifyDataSetChanged();
    }
}
