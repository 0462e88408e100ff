/*
 * Shows the articles a member has favourited, titled "他的收藏", in the list container's query list.
 * initData builds a PubAccountArticleList for the member id. createQueryListView supplies an
 * ArticleListView, and initQueryListView binds that list to it, so initData has to run before
 * initQueryListView.
 */
package cn.galbelor.wread.ui.my.member;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.background.discovery.PubAccountArticleList;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.ui.article.ArticleListView;
import cn.galbelor.wread.ui.common.ActivityQueryListViewContainer;

public class ActivityMemberFavourite extends ActivityQueryListViewContainer{
    /**
     * Set by open alongside the intent extra, and used only as the fallback when the intent lacks
     * EXTRA_MID. Being static, it holds the id from the most recent open call across all
     * instances.
     */
    private static long _mid = 0;
    private static final String EXTRA_MID = "mid";
    private PubAccountArticleList _officialAccountArticleList;

    public ActivityMemberFavourite() {
        super();
    }

    public static void open(Context context, long mid) {
        _mid = mid;
        Intent intent = new Intent(context, ActivityMemberFavourite.class);
        intent.putExtra(EXTRA_MID, mid);
        context.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        // The list is built from the mid carried in the intent that started this screen.
        _officialAccountArticleList = new PubAccountArticleList(getIntent().getLongExtra(EXTRA_MID, _mid),true);
        return true;
    }

    @Override
    protected QueryListView createQueryListView() {
        return new ArticleListView(this);
    }

    @Override
    protected String setTitle() {
        return "他的收藏";
    }

    @Override
    protected void initQueryListView() {
        ((ArticleListView)queryListView).init(_officialAccountArticleList);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinMode) {

    }
}
