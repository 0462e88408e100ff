/*
 * Lists public accounts from a QueryList using common account rows. init must run first: it
 * creates the adapter, hands it to the base list, and installs the tap listener. A tap on an
 * account row opens the account detail screen with the same origin value and reports an analytics
 * event.
 */
package cn.galbelor.wread.ui.pubaccount;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.ui.Clearable;
import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.pubaccount.detail.ActivityPubAccountDetail;
import cn.galbelor.wread.ui.pubaccount.item.PubAccountCommonItem;

public class PubAccountQueryListView extends QueryListView implements AdapterView.OnItemClickListener,
        Clearable {

    private String _eventId;
    private Context _context;
    private PubAccountAdapter mAdapter;
    private PubAccountFrom mFrom;

    public PubAccountQueryListView(Context context, PubAccountFrom from) {
        super(context);
        _context = context;
        mFrom = from;
    }

    public void setEventId(String eventId) {
        _eventId = eventId;
    }

    /**
     * The adapter always uses kCommon rows, which is why onItemClick looks for
     * PubAccountCommonItem.
     */
    public void init(boolean enablePullToRefresh, QueryList<? extends PubAccountBaseInfo> queryList) {
        mAdapter = new PubAccountAdapter(_context, queryList, mFrom, PubAccountAdapter.Type.kCommon);
        super.init(queryList, mAdapter);
        if (!enablePullToRefresh) {
            // When pull-to-refresh is not wanted, the header view is disabled.
            disableHeaderView();
        }

        listView().setOnItemClickListener(this);
    }

    public void notifyDataSetChanged() {
        // Before init mAdapter is still null, so this call does nothing.
        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The instanceof check skips taps on rows that are not account rows, such as header or
        // footer views.
        if (view instanceof PubAccountCommonItem) {
            // The account is taken from the row's tag rather than from the position, so header
            // offsets do not shift which account opens.
            PubAccountBaseInfo item = (PubAccountBaseInfo)view.getTag();
            ActivityPubAccountDetail.open(_context, item, mFrom);

            //友盟统计
            UMAnalyticsHelper.reportEvent(_context, "pubaccount_list", "“公众号” 列表点击事件");
        }
    }
}
