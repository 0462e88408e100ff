/*
 * Shows the user's favourite articles in a list whose adapter reads straight from the favourite
 * list manager. Tapping a row opens that article in the reader. Long-pressing a row asks for
 * confirmation and then removes the article from favourites. The activity registers as a list
 * update listener so that changes in the manager redraw the list, and it unregisters in onDestroy.
 * Entering the page, clicking a row and confirming a removal are each reported as analytics
 * events.
 */
package cn.galbelor.wread.ui.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.manager.FavouriteListManager;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.article.ArticleAdapter;
import cn.galbelor.wread.ui.article.read.ActivityRead;
import cn.galbelor.wread.ui.widget.NavigationBar;

/**
 * 我的收藏页面
 */
public class ActivityMyFavourite extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener, BaseList.OnListUpdateListener {
    private ListView listView;
    private ArticleAdapter adapter;
    private NavigationBar navBar;
    private FavouriteListManager favouriteListManager;

    /**
     * Starts the page from any context without extras.
     */
    public static void open(Context context) {
        Intent intent = new Intent(context, ActivityMyFavourite.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the manager to refresh its list; favouriteListManager must already be assigned by
        // the time super.onCreate returns, or this dereference fails.
        favouriteListManager.update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported in onResume, so it fires each time the page comes back to the foreground, not
        // only on first creation.
        UMAnalyticsHelper.reportEvent(this, "my_profile", "我的收藏页面_进入事件");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_my_favourite_list;
    }

    @Override
    protected boolean initData() {
        favouriteListManager = AppInstances.getFavouriteListManager();
        // The adapter takes the manager as its data source, so manager changes show only after
        // notifyDataSetChanged is called.
        adapter = new ArticleAdapter(AppController.instance(), favouriteListManager);
        return true;
    }

    @Override
    protected void getViews() {
        listView = (ListView) findViewById(R.id.ls_myfavourite);
        navBar = (NavigationBar) findViewById(R.id.navBar);
    }

    @Override
    protected void initViews() {
        listView.setAdapter(adapter);
    }

    @Override
    protected void registerListeners() {
        navBar.getLeftView().setOnClickListener(this);
        listView.setOnItemLongClickListener(onItemLongClickListener);
        listView.setOnItemClickListener(this);
        // Paired with the unregister in onDestroy; without it the manager would keep calling
        // onListUpdate on a destroyed activity.
        favouriteListManager.registerOnListUpdateListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        favouriteListManager.unregisterOnListUpdateListener(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Closes the page only for the vgNavbarLeft id; any other id falls through and does
            // nothing.
            case R.id.vgNavbarLeft:
                finish();

                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The article comes from the row view's tag rather than from position, so the adapter must
        // tag each row with its ArticleBaseInfo.
        ArticleBaseInfo articleBaseInfo = (ArticleBaseInfo) view.getTag();
        ActivityRead.open(this, articleBaseInfo);
        UMAnalyticsHelper.reportEvent(this, "my_profile", "我的收藏页面_列表点击事件");
    }

    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final ArticleBaseInfo articleBaseInfo = (ArticleBaseInfo) view.getTag();
            // Passes 0 as the layout in day mode and the night dialog layout otherwise.
            SDAlertDlg.showDlg(AppInstances.getAppAttriManager().currentSkinIsDayMode() ? 0 : R.layout.view_alert_dlg_night,
                    "取消收藏", "您确定要取消收藏吗？", ActivityMyFavourite.this, new SDAlertDlg.SDAlertDlgClickListener() {

                        @Override
                        public void onAlertDlgClicked(boolean isConfirm) {
                            if (isConfirm) {
                                // The list is refreshed only when removal succeeds; on failure
                                // errMessage is ignored and the row stays.
                                favouriteListManager.removeFavourite(articleBaseInfo, new FavouriteListManager.FavouriteTaskListener() {
                                    @Override
                                    public void result(boolean succ, String errMessage) {
                                        if (succ) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });

                                // Reported as soon as the user confirms, before the removal result
                                // is known.
                                UMAnalyticsHelper.reportEvent(ActivityMyFavourite.this, "my_profile", "我的收藏页面_点击删除");
                            }
                        }
                    });

            // Returning true consumes the long press, so the normal item click does not also open
            // the article.
            return true;
        }
    };

    @Override
    public void onListUpdate() {
        // Redraws every row whenever the manager reports that its list changed.
        adapter.notifyDataSetChanged();
    }
}
