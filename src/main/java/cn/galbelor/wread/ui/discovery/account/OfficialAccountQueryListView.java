/*
 * Account list with pull-down refresh and load-more, used by the discovery screens. setType has to
 * come before init, because init passes the stored event id into the new adapter, which hands it
 * to each row for follow analytics. Tapping a row opens the account detail screen with the account
 * that row returns from getTag. Query results go first to the base list and then to one optional
 * outside listener. Each refresh or load-more reports an analytics event whose tag depends on
 * which discovery screen the event id names.
 */
package cn.galbelor.wread.ui.discovery.account;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.ui.Clearable;
import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.background.data.OfficialAccountBaseInfo;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.discovery.ActivityOfficialAccountDetail;

/**
 * 专题列表
 */
public class OfficialAccountQueryListView extends QueryListView implements AdapterView.OnItemClickListener, Clearable {

    private QueryList.OnQueryFinishListener _listener;
    private String _eventId;
    private Context _context;

    public OfficialAccountQueryListView(Context context) {
        super(context);
        _context = context;
    }

    public void setType(String eventId) {
        _eventId = eventId;
    }

    /**
     * canRefresh false turns off the pull-down header; showFollow controls whether each row shows
     * its follow button.
     */
    public void init(boolean canRefresh, QueryList<? extends OfficialAccountBaseInfo> list, boolean showFollow) {
        OfficialAccountListAdapter adapter = new OfficialAccountListAdapter(_context, list, showFollow, _eventId);
        super.init(list, adapter);

        if (!canRefresh) {
            disableHeaderView();
        }
        listView().setOnItemClickListener(this);
    }

    public void setQueryFinishedListener(QueryList.OnQueryFinishListener listener) {
        _listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only account rows are handled; taps on any other kind of view in the list do nothing.
        if (view instanceof OfficialAccountListItem) {
            OfficialAccountBaseInfo officialAccountBaseInfo = (OfficialAccountBaseInfo) view.getTag();
            ActivityOfficialAccountDetail.open(_context, officialAccountBaseInfo);

            // 友盟统计
            UMAnalyticsHelper.reportEvent(_context, UMAnalyticsHelper.kEventSubjectlist, UMAnalyticsHelper.kTagSubjectlistSubjectEnter);
        }
    }

    @Override
    public void onQueryFinish(boolean res, boolean isRefresh, String errorMsg) {
        // The base list handles the result first, then the outside listener set by
        // setQueryFinishedListener, if any, is told.
        super.onQueryFinish(res, isRefresh, errorMsg);

        if (null != _listener) {
            _listener.onQueryFinish(res, isRefresh, errorMsg);
        }
    }

    @Override
    public void doLoadMore() {
        super.doLoadMore();
        // With no event id nothing is reported; an id that names none of the three screens is
        // reported with the tag left at its starting value.
        if (!TextUtils.isEmpty(_eventId)) {
            String tag = "";
            if (_eventId.equals(UMAnalyticsHelper.kEventDiscoveryRecommend)) { // 推荐
                tag = UMAnalyticsHelper.kTagDiscoveryRecommendPullUp;
            } else if (_eventId.equals(UMAnalyticsHelper.kEventDiscoveryCategory)) { // 分类
                tag = UMAnalyticsHelper.kTagDiscoveryCategorySubPullUp;
            } else if (_eventId.equals(UMAnalyticsHelper.kEventDiscoveryRank)) { // 排行
                tag = UMAnalyticsHelper.kTagDiscoveryRankSubPullUp;
            }
            // 友盟统计
            UMAnalyticsHelper.reportEvent(_context, _eventId, tag);
        }
    }

    @Override
    public void doRefresh() {
        super.doRefresh();
        // Same screen-to-tag choice as in doLoadMore, using the pull-down tags.
        if (!TextUtils.isEmpty(_eventId)) {
            String tag = "";
            if (_eventId.equals(UMAnalyticsHelper.kEventDiscoveryRecommend)) { // 推荐
                tag = UMAnalyticsHelper.kTagDiscoveryRecommendPullDown;
            } else if (_eventId.equals(UMAnalyticsHelper.kEventDiscoveryCategory)) { // 分类
                tag = UMAnalyticsHelper.kTagDiscoveryCategorySubPullDown;
            } else if (_eventId.equals(UMAnalyticsHelper.kEventDiscoveryRank)) { // 排行
                tag = UMAnalyticsHelper.kTagDiscoveryRankSubPullDown;
            }
            // 友盟统计
            UMAnalyticsHelper.reportEvent(_context, _eventId, tag);
        }
    }
}
