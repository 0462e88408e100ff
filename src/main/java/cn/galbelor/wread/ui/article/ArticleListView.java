/*
 * List of articles built on QueryListView. init wires the query list to a new ArticleAdapter and
 * makes this view its own item click listener. A click opens ActivityRead for the article held by
 * the tapped row. The click is also reported to analytics when the view's context is an
 * ActivitySubscribe.
 */
package cn.galbelor.wread.ui.article;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.ui.Clearable;
import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.article.read.ActivityRead;
import cn.galbelor.wread.ui.subscribe.ActivitySubscribe;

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

    public void init(QueryList<ArticleBaseInfo> list) {
        // Rows are created with AppController.instance() as their context, while _context, the
        // view's own context, is used to open the reader.
        super.init(list, new ArticleAdapter(AppController.instance(), list));
        listView().setOnItemClickListener(this);
    }

    /**
     * Both the base list view and the adapter are pointed at the new list. The cast assumes init
     * already installed an ArticleAdapter.
     */
    public void setQueryList(QueryList list) {
        super.setQueryList(list);
        ((ArticleAdapter) _adapter).setList(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows that are not ArticleItem are ignored.
        if (view instanceof ArticleItem) {
            // The article comes from the row's tag rather than from position, which in a ListView
            // also counts header rows.
            ArticleBaseInfo articleBaseInfo = (ArticleBaseInfo)view.getTag();
            ActivityRead.open(_context, articleBaseInfo);
            if (ActivitySubscribe.class.isInstance(_context)) {
                UMAnalyticsHelper.reportEvent(_context, "subscribed_article", "文章列表点击");
            }
        }
    }
}
