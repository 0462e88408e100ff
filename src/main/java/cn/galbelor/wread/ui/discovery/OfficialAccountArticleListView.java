/*
 * Article list for the account detail screen that puts an inflated account header above the rows
 * and reports analytics events for loading more and opening an article, each after the base
 * behavior runs.
 */
package cn.galbelor.wread.ui.discovery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.view.ArticleListView;

public class OfficialAccountArticleListView extends ArticleListView {
    private View viewAccountInfo = null;
    private Context _context;

    public OfficialAccountArticleListView(Context context) {
        super(context);
        _context = context;
    }

    @Override
    protected void setListHeaderAndFooter(final Context context) {
        // Added before calling the base method, so this header precedes anything that method adds.
        viewAccountInfo = LayoutInflater.from(context).inflate(R.layout.view_official_account_detail_head, null);
        viewList.addHeaderView(viewAccountInfo);
        super.setListHeaderAndFooter(context);
    }

    /**
     * Returns null until setListHeaderAndFooter has run.
     */
    public View getViewAccountInfo() {
        return viewAccountInfo;
    }

    @Override
    public void doLoadMore() {
        super.doLoadMore();

        UMAnalyticsHelper.reportEvent(_context, UMAnalyticsHelper.kEventSubjectDetail, UMAnalyticsHelper.kTagSubjectDetailPullUp);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);

        UMAnalyticsHelper.reportEvent(_context, UMAnalyticsHelper.kEventSubjectDetail, UMAnalyticsHelper.kTagSubjectDetailArticleEnter);
    }
}
