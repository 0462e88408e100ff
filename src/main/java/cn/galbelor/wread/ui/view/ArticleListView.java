/*
 * Shows a pageable list of articles. init builds an ArticleAdapter over the given QueryList, hands
 * both to QueryListView and registers this view as the row click listener, so init must run before
 * clicks are handled. A row click opens the reading screen for the article held in that row's tag.
 * Pull-down refresh, load-more and refreshRecommend each run the base behaviour first and then
 * report a homepage analytics event whose tag names the user's action.
 */
package cn.galbelor.wread.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.data.QueryList;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.homepage.ArticleAdapter;
import cn.galbelor.wread.ui.homepage.articleitem.ArticleBaseItem;
import cn.galbelor.wread.ui.read.ActivityRead;
import cn.galbelor.wread.ui.widget.QueryListView;

public class ArticleListView extends QueryListView implements AdapterView.OnItemClickListener, Clearable {
    private Context _context;

    public ArticleListView(Context context) {
        super(context);
        _context = context;
    }

    public ArticleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public void init(boolean canLoadMore, final QueryList<ArticleBaseInfo> list) {
        ArticleAdapter adapter = new ArticleAdapter(AppController.instance(), list);
        super.init(canLoadMore, list, adapter);

        listView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows that are not article items are skipped, because the cast below relies on the tag
        // being an ArticleBaseInfo.
        if (view instanceof ArticleBaseItem) {
            ArticleBaseInfo articleBaseInfo = (ArticleBaseInfo) view.getTag();
            ActivityRead.open(_context, articleBaseInfo);
        }
    }

    @Override
    public void doRefresh() {
        super.doRefresh();

        reportRefreshRecommend(UMAnalyticsHelper.kTagHomepagePullDown);
    }

    @Override
    public void doLoadMore() {
        super.doLoadMore();

        reportRefreshRecommend(UMAnalyticsHelper.kTagHomepagePullUp);
    }

    public void refreshRecommend(String tag) {
        // Scroll back to the top and refresh the list
        viewList.setSelection(0);
        viewList.showRefresh();
        // This calls the base refresh directly rather than this class's doRefresh, so only the
        // caller's tag is reported and the pull-down tag is not sent as well.
        super.doRefresh();
        reportRefreshRecommend(tag);
    }

    public void reportRefreshRecommend(String tag) {
        UMAnalyticsHelper.reportEvent(_context, UMAnalyticsHelper.kEventHomepage, tag);
    }
}
