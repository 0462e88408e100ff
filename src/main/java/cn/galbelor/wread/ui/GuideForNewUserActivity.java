/*
 * Shows a first-run list of public accounts and lets the user choose which to subscribe to before
 * leaving. The list is loaded through a QueryListView backed by a PubAccountCommonList. Each list
 * update preselects accounts whose sub flag is 1. Later select and unselect changes arrive as
 * MessageEvent objects on the default EventBus, and both paths feed mSelectedOfficialAccounts and
 * refresh the subscribe button. Pressing subscribe drops accounts that are already subscribed,
 * subscribes the rest, sets RESULT_OK when any remain and finishes. Skip and back finish without
 * subscribing, and each user action is also reported as an analytics event.
 */
package cn.galbelor.wread.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.ui.Clearable;
import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.discovery.PubAccountCommonList;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.subscribe.SubscribedAccountManager;
import cn.galbelor.wread.background.utils.MessageEvent;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.pubaccount.item.PubAccountGuideListItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;

public class GuideForNewUserActivity extends ActivityBase implements View.OnClickListener, BaseList.OnListUpdateListener, AbsListView.OnScrollListener {

    private QueryListView mLvOfficialAccount;
    private Button mBnSubscribe;
    private TextView tvSkip;
    private PubAccountCommonList mOfficialAccountList;
    private OfficialAccountAdapter mAdapter;
    private SubscribedAccountManager mSubscribedAccountManager;

    /**
     * Accounts the subscribe button acts on. Being a set, an account selected twice is held once,
     * using PubAccountBaseInfo equality.
     */
    private HashSet<PubAccountBaseInfo> mSelectedOfficialAccounts = new HashSet<>();
    /**
     * Filled alongside the selection in onListUpdate with every account whose sub flag was 1 when
     * the list arrived.
     */
    private HashSet<PubAccountBaseInfo> mDefaultSelectedOfficialAccounts = new HashSet<>();
    private String mEventId;

    /**
     * Request code 1001 lets the caller recognise this screen in onActivityResult. RESULT_OK comes
     * back only when subscribe was pressed with at least one not-yet-subscribed account; otherwise
     * the result stays at the Activity default.
     */
    public static void open(Activity activity) {
        Intent intent = new Intent(activity, GuideForNewUserActivity.class);
        activity.startActivityForResult(intent, 1001);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mLvOfficialAccount is assigned only in getViews, so this relies on super.onCreate having
        // run the ActivityBase setup hooks. Completed loads reach onListUpdate through the
        // listener added in registerListeners.
        mLvOfficialAccount.refresh();
        // Registration lets onEvent receive selection changes. It is paired with unregister in
        // onDestroy so the bus drops its reference to this activity.
        EventBus.getDefault().register(this);
        //友盟自定义事件统计
        UMAnalyticsHelper.reportEvent(this, "guide_for_user", "页面进入");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.guide_for_newuser_activity;
    }

    @Override
    protected boolean initData() {
        mOfficialAccountList = new PubAccountCommonList(PubAccountCommonList.KOfficialAccountDataType.kGuideForNewUser, 0);
        mAdapter = new OfficialAccountAdapter(this, mOfficialAccountList);
        mSubscribedAccountManager = AppInstances.getSubscribedAccountManager();
        return true;
    }

    @Override
    protected void getViews() {
        mLvOfficialAccount = (QueryListView) findViewById(R.id.lvOfficialAccount);
        mBnSubscribe = (Button) findViewById(R.id.bnSubscribe);
        tvSkip = (TextView) findViewById(R.id.tvSkip);
    }

    @Override
    protected void initViews() {
        mLvOfficialAccount.init(mOfficialAccountList, mAdapter);
        mLvOfficialAccount.disableHeaderView();
    }

    @Override
    protected void registerListeners() {
        mBnSubscribe.setOnClickListener(this);
        tvSkip.setOnClickListener(this);
        mOfficialAccountList.registerOnListUpdateListener(this);
        mLvOfficialAccount.listView().setRefreshOnScrollListener(this);

    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Null when initData never ran. clear only empties the adapter's list of bound views.
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling setResult, so the selection is discarded and the caller sees
        // the default result.
        super.onBackPressed();
        //友盟自定义事件统计
        if (mSelectedOfficialAccounts.size() > 0) {
            UMAnalyticsHelper.reportEvent(this, "guide_for_user", "有勾选,按BACK键");
        }
        else {
            UMAnalyticsHelper.reportEvent(this, "guide_for_user", "无勾选,按BACK键");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSkip:
                // Same outcome as back: nothing is subscribed and no result is set.
                finish();
                //友盟自定义事件统计
                UMAnalyticsHelper.reportEvent(this, "guide_for_user", "跳过 按钮点击");
                break;

            case R.id.bnSubscribe:
                // exitPage filters the set before this check runs. For example, if both selected
                // accounts were already subscribed, the set is empty here and the no-selection
                // event is reported.
                exitPage();
                if (mSelectedOfficialAccounts.isEmpty()) {
                    //友盟自定义事件统计
                    UMAnalyticsHelper.reportEvent(this, "guide_for_user", "无勾选 订阅 按钮点击");
                }
                else {
                    //友盟自定义事件统计
                    UMAnalyticsHelper.reportEvent(this, "guide_for_user", "有勾选 订阅 按钮点击");
                }
                break;
            default:
                break;
        }
    }

    private void exitPage() {
        filterHasSubscribedAccount();
        if (mSelectedOfficialAccounts.size() > 0) {
            // The whole filtered set goes to the manager in one call, tagged with the guide
            // origin. The third argument is passed as null.
            mSubscribedAccountManager.subscribeList(PubAccountFrom.kGuide, mSelectedOfficialAccounts, null);
            setResult(Activity.RESULT_OK);
        }

        finish();
    }

    /**
     * Already-subscribed accounts are first gathered into a separate list and then removed in one
     * step. Removing them while iterating the HashSet would throw ConcurrentModificationException.
     */
    private void filterHasSubscribedAccount() {
        ArrayList<PubAccountBaseInfo> hasSubscribedAccounts = new ArrayList<PubAccountBaseInfo>();
        for (PubAccountBaseInfo pubAccountBaseInfo : mSelectedOfficialAccounts) {
            if (mSubscribedAccountManager.containValue(pubAccountBaseInfo._id)) {
                hasSubscribedAccounts.add(pubAccountBaseInfo);
            }
        }
        mSelectedOfficialAccounts.removeAll(hasSubscribedAccounts);
    }

    /**
     * EventBus delivers posted MessageEvent objects here by this method's name. Events of other
     * types skip both branches but still run the button refresh below.
     */
    public void onEvent(MessageEvent event) {
        if (event.getEventType() == MessageEvent.MessageEventType.kGuideSelectOfficialAccount) {
            PubAccountBaseInfo pubAccountBaseInfo = (PubAccountBaseInfo) event.getData();
            mSelectedOfficialAccounts.add(pubAccountBaseInfo);
            //友盟自定义事件统计
            UMAnalyticsHelper.reportEvent(this, "guide_for_user", "公众号勾选事件");
        } else if (event.getEventType() == MessageEvent.MessageEventType.kGuideUnSelectOfficialAccount) {
            PubAccountBaseInfo pubAccountBaseInfo = (PubAccountBaseInfo) event.getData();
            mSelectedOfficialAccounts.remove(pubAccountBaseInfo);
            //友盟自定义事件统计
            UMAnalyticsHelper.reportEvent(this, "guide_for_user", "公众号取消勾选事件");
        }

        //更新订阅按钮状态
        int selectedCount = mSelectedOfficialAccounts.size();
        // Three selected accounts give the label 订阅(3) with white text on the green selector. Zero
        // gives 订阅(0) with translucent white text on the skip background.
        if (selectedCount > 0) {
            mBnSubscribe.setText("订阅(" + selectedCount + ")");
            mBnSubscribe.setTextColor(getResources().getColor(R.color.white));
            mBnSubscribe.setBackgroundResource(R.drawable.bn_green_selector);
        } else {
            mBnSubscribe.setText("订阅(0)");
            mBnSubscribe.setTextColor(Color.parseColor("#99ffffff"));
            mBnSubscribe.setBackgroundResource(R.drawable.skip_default_bg_shape);
        }
    }

    @Override
    public void onListUpdate() {
        // Walks the whole list on every update, so preselected accounts are re-added each time and
        // the sets absorb the repeats. Accounts the user had unselected are selected again if
        // their sub flag is still 1.
        for (int i = 0; i < mOfficialAccountList.itemCount(); i++) {
            PubAccountBaseInfo pubAccountBaseInfo = mOfficialAccountList.itemAt(i);
            if (1 == pubAccountBaseInfo.sub) {
                mSelectedOfficialAccounts.add(pubAccountBaseInfo);
                mDefaultSelectedOfficialAccounts.add(pubAccountBaseInfo);
            }
        }

        // Only the label and background change here; the text colour keeps whatever it had before.
        // With no preselection the button is left as the layout or the last onEvent set it.
        if (mSelectedOfficialAccounts.size() > 0) {
            mBnSubscribe.setText("订阅(" + mSelectedOfficialAccounts.size() + ")");
            mBnSubscribe.setBackgroundResource(R.drawable.bn_green_selector);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The last row is visible when first plus visible equals total. For example, 5 + 6 = 11
        // with 11 rows. The condition holds on every scroll callback while the bottom is shown, so
        // the event can be reported repeatedly.
        int lastVisbleItem = firstVisibleItem + visibleItemCount;
        if (lastVisbleItem == totalItemCount) {
            //友盟自定义事件统计
            UMAnalyticsHelper.reportEvent(this, "guide_for_user", "滑动到底部");
        }
    }

    /**
     * Binds PubAccountGuideListItem rows to the guide list. Selection state is not kept here; it
     * lives in the activity's sets.
     */
    class OfficialAccountAdapter extends BaseAdapter implements Clearable {

        private Context mCtx;
        private PubAccountCommonList mList;
        private ArrayList<View> mViews = new ArrayList<>();

        OfficialAccountAdapter(Context ctx, PubAccountCommonList list) {
            this.mCtx = ctx;
            this.mList = list;
        }

        @Override
        public int getCount() {
            return mList.itemCount();
        }

        @Override
        public Object getItem(int position) {
            // Returns a freshly built row view rather than the data item and ignores position.
            // getView uses it only when no recycled view is available.
            PubAccountGuideListItem view = new PubAccountGuideListItem(mCtx);
            return view;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = (View) getItem(position);
            }
            // In a list of 4, position 0 is first and position 3 is last; a single item is both.
            boolean isLast = position + 1 == mList.itemCount();
            boolean isFirst = position == 0;
            ((PubAccountGuideListItem) convertView).setDataAndSkinMode(mList.itemAt(position), isLast, isFirst);

            // Appended on every bind, so a recycled view is added once per reuse. The list is
            // emptied only by clear.
            mViews.add(convertView);
            return convertView;
        }

        @Override
        public void clear() {
            mViews.clear();
        }
    }
}
