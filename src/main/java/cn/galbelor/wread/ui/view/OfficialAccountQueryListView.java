/*
 * Shows a pageable list of official accounts. init builds an OfficialAccountListAdapter with the
 * follow-button flag and the analytics event id, passes it to QueryListView and listens for row
 * clicks. setType must be called before init, because init reads the event id when it creates the
 * adapter. A row click opens the account's detail screen. Query completion goes through the base
 * handling and is then forwarded to an optional outside listener. Refresh and load-more report
 * analytics events under the event id.
 */
package cn.galbelor.wread.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.background.data.OfficialAccountBaseInfo;
import cn.galbelor.wread.background.data.QueryList;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.discovery.ActivityOfficalAccountDetail;
import cn.galbelor.wread.ui.my.OfficialAccountListAdapter;
import cn.galbelor.wread.ui.widget.QueryListView;

public class OfficialAccountQueryListView extends QueryListView implements AdapterView.OnItemClickListener, Clearable {
    private Context _context;
    private QueryList.OnQueryFinishedListener _listener;

    /**
     * When this is null or empty, refresh and load-more report no analytics event.
     */
    private String _eventId;

    public OfficialAccountQueryListView(Context context) {
        super(context);
        _context = context;
    }

    public void setType(String eventId) {
        _eventId = eventId;
    }

    public void init(boolean canRefresh, final QueryList<? extends OfficialAccountBaseInfo> list, boolean showFollow) {
        // _eventId is read once here, so a later setType changes only what doLoadMore and
        // doRefresh report, not what the adapter's rows use.
        OfficialAccountListAdapter adapter = new OfficialAccountListAdapter(_context, list, showFollow, _eventId);
        super.init(canRefresh, list, adapter);

        listView().setOnItemClickListener(this);
    }

    public void setQueryFinishedListener(QueryList.OnQueryFinishedListener listener) {
        _listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view instanceof OfficialAccountListItem) {
            OfficialAccountBaseInfo officialAccountBaseInfo = (OfficialAccountBaseInfo) view.getTag();
            ActivityOfficalAccountDetail.open(_context, officialAccountBaseInfo);

            // The reported event is always the subject-list one, whatever _eventId holds.
            UMAnalyticsHelper.reportEvent(_context, UMAnalyticsHelper.kEventSubjectlist, UMAnalyticsHelper.kTagSubjectlistSubjectEnter);
        }
    }

    @Override
    public void onQueryFinished(boolean res, boolean queryMore, String errorMsg) {
        // The base class handles the result first, and the outside listener, if one is set, sees
        // it afterwards.
        super.onQueryFinished(res, queryMore, errorMsg);
        if (null != _listener) {
            _listener.onQueryFinished(res, queryMore, errorMsg);
        }
    }

    @Override
    public void doLoadMore() {
        super.doLoadMore();
        // An event id other than recommend, category or rank leaves the tag empty, and the event
        // is still reported with that empty tag.
        if (_eventId != null && !"".equals(_eventId)) {
            String tag = "";
            if (_eventId.equals(UMAnalyticsHelper.kEventDiscoveryRecommend)) {
                tag = UMAnalyticsHelper.kTagDiscoveryRecommendPullUp;
            } else if (_eventId.equals(UMAnalyticsHelper.kEventDiscoveryCategory)) {
                tag = UMAnalyticsHelper.kTagDiscoveryCategorySubPullUp;
            } else if (_eventId.equals(UMAnalyticsHelper.kEventDiscoveryRank)) {
                tag = UMAnalyticsHelper.kTagDiscoveryRankSubPullUp;
            }

            UMAnalyticsHelper.reportEvent(_context, _eventId, tag);
        }
    }

    @Override
    public void doRefresh() {
        super.doRefresh();
        // This uses the same mapping as doLoadMore but with the pull-down tags.
        if (_eventId != null && !"".equals(_eventId)) {
            String tag = "";
            if (_eventId.equals(UMAnalyticsHelper.kEventDiscoveryRecommend)) {
                tag = UMAnalyticsHelper.kTagDiscoveryRecommendPullDown;
            } else if (_eventId.equals(UMAnalyticsHelper.kEventDiscoveryCategory)) {
                tag = UMAnalyticsHelper.kTagDiscoveryCategorySubPullDown;
            } else if (_eventId.equals(UMAnalyticsHelper.kEventDiscoveryRank)) {
                tag = UMAnalyticsHelper.kTagDiscoveryRankSubPullDown;
            }
            UMAnalyticsHelper.reportEvent(_context, _eventId, tag);
        }
    }
}
