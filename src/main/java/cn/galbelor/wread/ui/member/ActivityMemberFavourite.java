/*
 * Shows an article list for the member id that open stores in a static field, inside the shared
 * query-list container. initData builds the list data for that id, getQueryListView creates the
 * list view, and initQueryListView binds the two, so it needs both of them to have run first.
 */
package cn.galbelor.wread.ui.member;

import android.content.Context;
import android.content.Intent;

import cn.galbelor.wread.background.discovery.OfficalAccountArticleList;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.ui.ActivityQueryListViewContainer;
import cn.galbelor.wread.ui.view.ArticleListView;
import cn.galbelor.wread.ui.widget.QueryListView;

public class ActivityMemberFavourite extends ActivityQueryListViewContainer {

    private ArticleListView listView;
    private static long _mid;
    private OfficalAccountArticleList _officalAccountArticleList;

    /**
     * The id is static, so the screen opened last decides which member every instance shows.
     */
    public static void open(Context context , long mid){
        _mid = mid;
        Intent intent = new Intent(context,ActivityMemberFavourite.class);
        context.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        _officalAccountArticleList = new OfficalAccountArticleList(_mid, true);
        return true;
    }

    @Override
    protected QueryListView getQueryListView() {
        listView = new ArticleListView(this);
        return listView;
    }

    @Override
    protected String setTitle() {
        return "他的收藏";
    }

    @Override
    protected void initQueryListView() {
        listView.init(true,_officalAccountArticleList);
    }

    @Override
    protected void refresh() {
        // A refresh here calls doLoadMore on the list view.
        listView.doLoadMore();
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {

    }
}
