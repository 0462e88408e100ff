/*
 * Shows the article list of one public account with an account-info header above it. It reports an
 * analytics event after the inherited load-more and article-tap handling.
 */
package cn.galbelor.wread.ui.pubaccount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.article.ArticleListView;

public class PubAccountArticleListView extends ArticleListView {

    private View viewAccountInfo;
    private Context _context;

    public PubAccountArticleListView(Context context) {
        super(context);
        _context = context;
        // The header is inflated without a parent and added once per instance; callers fill it
        // through getViewAccountInfo.
        viewAccountInfo = LayoutInflater.from(context).inflate(R.layout.view_official_account_detail_head, null);
        listView().addHeaderView(viewAccountInfo);
    }

    public View getViewAccountInfo() {
        return viewAccountInfo;
    }

    @Override
    public void doLoadMore() {
        // The base loading runs first, so the event is reported even if that call returns without
        // loading.
        super.doLoadMore();
        UMAnalyticsHelper.reportEvent(_context, "pubaccount_detail", "文章列表上拉刷新事件");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        UMAnalyticsHelper.reportEvent(_context, "pubaccount_detail", "“文章”点击事件");
    }
}
