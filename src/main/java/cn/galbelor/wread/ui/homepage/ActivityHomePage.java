/*
 * Shows the home page's recommended article list, a tip bar that hides itself after a delay, a
 * refresh button and a floating "no interest" popup, and switches their colors between night and
 * day skin. Setup is split across the ActivityBase hooks initData, getViews, initViews and
 * registerListeners. onCreate then starts a first refresh if the shared recommend list is empty.
 * Query results arrive through onQueryFinished and followed-article counts through NotifyManager,
 * and both are shown as tips. The live instance, its nav bar and the popup are kept in static
 * fields so that static methods, including those ViewNoInterest calls, can reach them; onDestroy
 * nulls these fields, which turns those calls into no-ops.
 */
package cn.galbelor.wread.ui.homepage;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.article.RecommendArticleList;
import cn.galbelor.wread.background.data.QueryList;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.manager.NotifyManager;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.view.ArticleListView;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class ActivityHomePage extends ActivityBase
        implements QueryList.OnQueryFinishedListener, NotifyManager.HomePageNotifyUpdateListener, View.OnClickListener {
    private View imgLeftBar;
    private TextView tvTipBar;
    private ArticleListView lvRecommend;
    private Handler _mainHandler;
    private boolean _lastListIsEmpty;
    private RecommendArticleList _recommendArticleList;
    private NotifyManager _notifyManager;

    /**
     * Holds the live instance so refreshRecommend works without a reference to the activity. It is
     * set in onCreate and cleared in onDestroy, and the call does nothing while it is null.
     */
    private static ActivityHomePage sActivity = null;
    public static void refreshRecommend() {
        if (sActivity != null) {
            sActivity.lvRecommend.refreshRecommend(UMAnalyticsHelper.kTagHomepageBottomBar);
        }
    }

    enum TipType{
        MoreTip,
        RecommendResult,
        FollowedTips
    }

    /**
     * Static, like viewNoInterest, so the static showNoInterestView can read the bar's measured
     * height and place the popup below it.
     */
    private static View navBar;

    private ImageView viewRefresh;
    private static ViewNoInterest viewNoInterest;
    private TextView tvNoInterest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        // This dereferences _recommendArticleList and lvRecommend, so both must already be
        // assigned when super.onCreate returns. _lastListIsEmpty marks the next successful load as
        // the first one, which onQueryFinished answers with the pull-to-refresh hint instead of a
        // count.
        if (_recommendArticleList.itemCount() == 0) {
            _lastListIsEmpty = true;
            lvRecommend.refreshRecommend("first");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends a homepage-enter event to Umeng analytics on every resume, tagged so it can be
        // told apart from the top-bar and bottom-bar refresh events.
        Map<String, String> params = new HashMap<>();
        params.put("tag", UMAnalyticsHelper.kTagHomepageEnter);
        MobclickAgent.onEvent(this, UMAnalyticsHelper.kEventHomepage, params);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_homepage;
    }

    @Override
    protected boolean initData() {
        _recommendArticleList = AppInstances.getRecommendArticleList();
        // Created with no arguments, so it is bound to the calling thread's looper;
        // showRecommendTips posts its tip-hiding runnables here.
        _mainHandler = new Handler();
        _notifyManager = AppInstances.getNotifyManager();
        return true;
    }

    @Override
    protected void getViews() {
        lvRecommend = (ArticleListView) findViewById(R.id.lvRecommend);
        tvTipBar = (TextView) findViewById(R.id.tvTipBar);
        navBar = findViewById(R.id.navBar);
        imgLeftBar = findViewById(R.id.imgLeftBar);
        viewRefresh = (ImageView)findViewById(R.id.viewRefresh);
        viewNoInterest = (ViewNoInterest)findViewById(R.id.viewNoInterest);
        // Looked up inside the popup so the touch listener can test the button's on-screen bounds.
        tvNoInterest = (TextView)viewNoInterest.findViewById(R.id.tvNoInterest);
    }

    @Override
    protected void initViews() {
        lvRecommend.init(true, _recommendArticleList);
    }

    @Override
    protected void registerListeners() {
        _recommendArticleList.registerOnQueryFinishedListener(this);
        _notifyManager.registerNotifyFlagUpdateListener(this);
        viewRefresh.setOnClickListener(this);
        viewNoInterest.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // a touch outside the "no interest" button dismisses the popup
                if(MotionEvent.ACTION_DOWN == event.getAction()){
                    // Raw event coordinates and getGlobalVisibleRect are both in screen space, so
                    // they can be compared directly. Returning true consumes the dismissing touch,
                    // while a touch on the button returns false so the button's own click listener
                    // still fires.
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    Rect rect = new Rect();
                    tvNoInterest.getGlobalVisibleRect(rect);

                    if (!rect.contains(x, y)) {
                        viewNoInterest.setVisibility(View.GONE);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sActivity = null;
        navBar = null;
        viewNoInterest = null;
        // Detaches from the shared list so it stops calling back into this destroyed activity.
        _recommendArticleList.unregisterOnQueryFinishedListener(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
        if (mode == AppAttriManager.SkinModeType.Night) {
            tvTipBar.setBackgroundColor(Color.parseColor("#6633d5e5"));
            navBar.setBackgroundResource(R.drawable.bg_title_bar_night);
            imgLeftBar.setBackgroundResource(R.drawable.weidu_night);
            viewRefresh.setImageResource(R.drawable.refresh_recommend_night);
            viewRefresh.setBackgroundResource(R.drawable.title_nbar_click_selector_night);
        }else {
            tvTipBar.setBackgroundColor(Color.parseColor("#b333b5e4"));
            navBar.setBackgroundResource(R.drawable.bg_title_bar);
            imgLeftBar.setBackgroundResource(R.drawable.weidu_day);
            viewRefresh.setImageResource(R.drawable.refresh_recommend);
            viewRefresh.setBackgroundResource(R.drawable.title_nbar_click_selector);
        }
    }

    /**
     * Text and display time depend on the type: MoreTip and FollowedTips stay 3000 ms,
     * RecommendResult stays 1500 ms. For example, RecommendResult with newCount 5 shows 推荐了5篇新文章
     * and hides after 1.5 s, while newCount 0 shows 没有更多推荐了. MoreTip ignores newCount.
     */
    private void showRecommendTips(TipType tipType, int newCount) {
        String strTipBar = null;
        int delayMills = 0;
        if (tipType == TipType.MoreTip) {
            strTipBar = "下拉刷新可推荐更多";
            delayMills = 3000;
        } else if (tipType == TipType.RecommendResult) {
            if (newCount > 0) {
                strTipBar = "推荐了" + newCount + "篇新文章";
            } else {
                strTipBar = "没有更多推荐了";
            }
            delayMills = 1500;
        } else if (tipType == TipType.FollowedTips) {
            strTipBar = "你订阅的文章有" + newCount + "篇更新，请下拉刷新";
            delayMills = 3000;
        }
        tvTipBar.setText(strTipBar);
        tvTipBar.setVisibility(View.VISIBLE);
        _mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvTipBar.setVisibility(View.GONE);
            }
        }, delayMills);
    }

    @Override
    public void onQueryFinished(boolean success, boolean isReload, String errorMsg) {
        // Failed queries and reloads show no tip; only a successful non-reload result does.
        if (success && !isReload) {
            if (_lastListIsEmpty) {
                _lastListIsEmpty = false;
                showRecommendTips(TipType.MoreTip, 0);
            } else {
                showRecommendTips(TipType.RecommendResult, _recommendArticleList.newRecommendCount());
            }
        }

        // Runs after every finished query, successful or not, so any completed load clears a
        // pending followed-articles notice.
        if (_notifyManager.getHomePageNotifyCount() > 0) {
            _notifyManager.disableHomePageNotify();
        }
    }

    @Override
    public void onHomePageNotifyFlagUpdate(int newArticleCount) {
        // Counts of zero or less show nothing.
        if (newArticleCount > 0) {
            showRecommendTips(TipType.FollowedTips, newArticleCount);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.viewRefresh:
                lvRecommend.refreshRecommend(UMAnalyticsHelper.kTagHomepageTopBar);
                break;
        }
    }

    /**
     * positionBottom is shifted down by the nav bar's measured height: a height of 120 and a
     * positionBottom of 400 put the popup's bottom edge at 520. The article ID is kept for the
     * popup's dislike button. Once the activity is destroyed the static views are null and this
     * returns early.
     */
    public static void showNoInterestView(int positionRight, int positionBottom, long articleID) {
        if (viewNoInterest == null || navBar == null) return;
        viewNoInterest.setPosition(positionRight, navBar.getMeasuredHeight() + positionBottom);
        viewNoInterest.setArticleID(articleID);
        viewNoInterest.setVisibility(View.VISIBLE);
    }

    public static void disableNoInterestView(){
        if (viewNoInterest == null) return;
        viewNoInterest.setVisibility(View.GONE);
    }
}
