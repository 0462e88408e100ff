/*
 * Shows the recommended-article list and a tip bar that reports on each refresh. The shared list
 * is fetched in initData, bound to the list view in initViews, and observed for query results
 * until onDestroy unregisters. Refreshes start when the activity opens on an empty list or when
 * the nav bar's right view is tapped. Each successful refresh ends in onQueryFinish, which picks a
 * tip that hides itself after a delay.
 */
package cn.galbelor.wread.ui.recommend;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.data.list.QueryList;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.article.RecommendArticleList;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.article.ArticleListView;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ActivityRecommend extends ActivityBase
        implements QueryList.OnQueryFinishListener, View.OnClickListener {

    enum TipType {
        MoreTip, RecommendResult
    }

    private RecommendArticleList _recommendArticleList;
    private Handler _mainHandler;
    // set when the list was empty on open, so the first refresh shows a hint instead of a count
    private boolean _lastListIsEmpty;

    private ArticleListView lvRecommend;
    private TextView tvTipBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the list and list view, so these fields must already be set by the base setup hooks
        // when super.onCreate returns.
        if (_recommendArticleList.itemCount() == 0) {
            _lastListIsEmpty = true;
            lvRecommend.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fires an analytics page-enter event on every resume, including returns from other
        // screens.
        HashMap<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("tag", UMAnalyticsHelper.kTagPageEnter);
        MobclickAgent.onEvent(this, UMAnalyticsHelper.kEventRecommend, eventParams);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_recommend;
    }

    @Override
    protected boolean initData() {
        _recommendArticleList      = AppInstances.getRecommendArticleList();
        _mainHandler               = new Handler();

        return true;
    }

    @Override
    protected void getViews() {
        lvRecommend                = (ArticleListView) findViewById(R.id.lvRecommend);
        tvTipBar                   = (TextView) findViewById(R.id.tvTipBar);
    }

    @Override
    protected void initViews() {
        lvRecommend.init(_recommendArticleList);
    }

    @Override
    protected void registerListeners() {
        // This listener is removed in onDestroy, so the list does not keep calling back into a
        // destroyed activity.
        _recommendArticleList.registerOnQueryFinishListener(this);
        navBar.getRightView().setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _recommendArticleList.unregisterOnQueryFinishedListener(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
        if (mode == AppAttriManager.SkinModeType.Night) {
            tvTipBar.setBackgroundResource(R.color.bg_tip_bar_night);
            navBar.setRightImageView(getResources().getDrawable(R.drawable.refresh_recommend_night));
        }
        else {
            tvTipBar.setBackgroundResource(R.color.bg_tip_bar);
            navBar.setRightImageView(getResources().getDrawable(R.drawable.refresh_recommend));
        }
    }

    public void refresh() {
        // Scrolls to the top first so the refreshed items at the head of the list are visible.
        lvRecommend.listView().setSelection(0);
        lvRecommend.refresh();
    }

    private void showRecommendTips(TipType tipType, int newRecommendCount) {
        String tipString = null;
        // The delay depends on the tip type: the hint stays 3000 ms and a result stays 1200 ms.
        int delayMills = 0;

        if (tipType == TipType.MoreTip) {
            tipString = "下拉刷新可推荐更多";
            delayMills = 3000;
        }
        else if (tipType == TipType.RecommendResult) {
            if (newRecommendCount > 0) {
                tipString = "推荐了" + newRecommendCount + "篇新文章";
            }
            else {
                tipString = "没有更多推荐了";
            }
            delayMills = 1200;
        }

        tvTipBar.setText(tipString);
        tvTipBar.setVisibility(View.VISIBLE);
        // Cancels any pending hide so an older timer cannot cut a new tip short; a hint shown at 0
        // ms and a result at 2000 ms would otherwise vanish at 3000 ms rather than 3200 ms.
        _mainHandler.removeCallbacksAndMessages(null);
        _mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvTipBar.setVisibility(View.GONE);
            }
        }, delayMills);
    }

    @Override
    public void onQueryFinish(boolean isSuccess, boolean isRefresh,
            String msg) {
        // Failed queries and non-refresh loads show no tip.
        if (isSuccess && isRefresh) {
            if (_lastListIsEmpty) {
                _lastListIsEmpty = false;
                showRecommendTips(TipType.MoreTip, 0);
            }
            else {
                showRecommendTips(TipType.RecommendResult, _recommendArticleList.newRecommendCount());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Only the nav bar's right view is registered with this listener, so other ids are
        // ignored.
        case R.id.vgNavbarRight:
            refresh();
            break;
        }
    }
}
