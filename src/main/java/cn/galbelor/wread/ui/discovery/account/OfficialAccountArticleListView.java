/*
 * Article list for one subject's detail screen: the constructor inflates a header view and adds it
 * above the list rows, and getViewAccountInfo hands that header to callers to fill in. Load-more
 * and row clicks run the base ArticleListView behaviour first, then report a subject-detail
 * analytics event tagged as a pull-up or an article enter.
 */
package cn.galbelor.wread.ui.discovery.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.article.ArticleListView;

/**
 *   专题详情构件
 */
public class OfficialAccountArticleListView extends ArticleListView {

    private View viewAccountInfo;
    private Context _context;

    public OfficialAccountArticleListView(Context context) {
        super(context);
        _context = context;
        // 专题头部布局
        viewAccountInfo = LayoutInflater.from(context).inflate(R.layout.view_official_account_detail_head, null);
        // The header above is inflated with no parent, so layout attributes on its root element
        // are not applied; adding it as a list header puts it before the first article row.
        listView().addHeaderView(viewAccountInfo);
    }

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
