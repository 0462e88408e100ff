/*
 * A screen with two swipeable tabs, subscribed articles and subscribed accounts, under a
 * navigation bar with search, mark-all-read and a group selector. getViews builds the two
 * fragments that FragmentAdapter serves by index, and registerListeners hooks the pager, the
 * article cache manager and the group manager, which onDestroy unhooks again. A static reference
 * to the live instance lets other code switch to the article tab and refresh it. Time spent on the
 * accounts tab is measured and reported to analytics only when it exceeds three seconds.
 * Mark-all-read applies to the selected group, or to the whole article list when no group is
 * selected.
 */
package cn.galbelor.wread.ui.subscribe;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.ui.widget.SDAlertDlg;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.article.cache.SubscribedArticleCacheManager;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroup;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroupManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.discovery.search.ActivitySearch;
import cn.galbelor.wread.ui.widget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class ActivitySubscribe extends ActivityBase implements View.OnClickListener, SubscribedArticleCacheManager.CacheListener, SubscribeGroupManager.OnSelectedGroupChangeListener {
    /**
     * Must match the size of the fragments list and the two index constants below.
     */
    private final static int NUM_ITEMS = 2;

    private final static int kSubscribedArticlesFragmentIndex = 0;//已关注组件索引
    private final static int kSubscribedAccountsFragmentIndex = 1;//公众号组件索引

    private List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * In milliseconds; stays on the accounts tab shorter than this are not reported.
     */
    private final static int kSubscribedAccountsFragmentStatMinTime = 3 * 1000;//公众号组件统计最小有效时间

    private static final String kActionSubscribeBySearch = "搜索公众号";
    private static final String kActionSubscribeByAdd = "添加公众号";

    private RelativeLayout vgSelectGroup;
    private TextView tvSelectedGroupName;
    private ImageView ivSelectedGroupLaunch;
    private ViewPager viewPager;
    private SlidingTabLayout mSlidingTabLayout;
    private View vSlidingTabBottomLine;

    /**
     * Zero means the accounts tab is not being timed, either because it is not showing or because
     * the visit was already handled.
     */
    private long _enterSubscribedAccountsFragmentTime;//进入公众号组件时间
    private final ArrayList<String> _actionItems = new ArrayList<>();

    /**
     * Gates the cache-success toast so it appears only while this screen is in the foreground.
     */
    private boolean mResumed;//Activity是否激活

    /**
     * Set in onCreate and cleared in onDestroy; while it is null the static call below does
     * nothing.
     */
    private static ActivitySubscribe sActivity;
    public static void showAndRefreshSubscribedArticles() {
        if (sActivity != null) {
            // Switches to the article tab first so the refresh happens on the visible page.
            sActivity.viewPager.setCurrentItem(kSubscribedArticlesFragmentIndex);
            FragmentSubscribedArticles.refresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sActivity = null;
        // Closing the screen while on the accounts tab fires no page change, so the visit is ended
        // here.
        handleExitSubscribedAccountsFragment();
        AppInstances.getSubscribedArticleCacheManager().setCacheListener(null);
        AppInstances.getSubscribeGroupManager().unregisterOnSelectedGroupChangeListener(this);
        // Called after unregistering, so resetting the selection does not reach
        // onSelectedGroupChange on this destroyed screen.
        AppInstances.getSubscribeGroupManager().selectGroup(0);
    }

    @Override
    public void onBackPressed() {
        //接管返回键，如果显示着组列表，先隐藏这个列表
        if (!SubscribeGroupSheet.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_subscribe;
    }

    @Override
    protected boolean initData() {

        _actionItems.add(kActionSubscribeBySearch);
        _actionItems.add(kActionSubscribeByAdd);


        return true;
    }


    @Override
    protected void getViews() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        tvSelectedGroupName = (TextView) findViewById(R.id.tvSelectedGroupName);
        ivSelectedGroupLaunch = (ImageView) findViewById(R.id.ivSelectedGroupLaunch);
        vgSelectGroup = (RelativeLayout) findViewById(R.id.vgSelectGroup);

        vSlidingTabBottomLine = findViewById(R.id.vSlidingTabBottomLine);

        // Order matters: index 0 is articles and index 1 is accounts, as getItem expects.
        fragments.add(new FragmentSubscribedArticles());
        fragments.add(new FragmentSubscribedAccounts());

    }

    @Override
    protected void initViews() {

        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setDividerColors();//分隔线
        mSlidingTabLayout.setTabType(SlidingTabLayout.SlidingTabType.TYPE_BADGE);
        mSlidingTabLayout.setViewPager(viewPager);

        // Sets the initial label; later changes arrive through onSelectedGroupChange.
        updateViewSelectedGroupName();
    }

    private void updateViewSelectedGroupName() {
        tvSelectedGroupName.setText(AppInstances.getSubscribeGroupManager().getSelectedGroupName());
    }

    @Override
    protected void registerListeners() {
        // All three clicks are handled in onClick, dispatched by view id.
        navBar.getRightView().setOnClickListener(this);
        navBar.getRightSecondView().setOnClickListener(this);
        findViewById(R.id.vgSelectGroup).setOnClickListener(this);

        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int eventType) {
                // The argument is the selected page index: selecting index 1 stamps the entry
                // time, and selecting index 0 ends the visit.
                if (kSubscribedAccountsFragmentIndex == eventType) {
                    _enterSubscribedAccountsFragmentTime = System.currentTimeMillis();
                } else {
                    handleExitSubscribedAccountsFragment();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        AppInstances.getSubscribedArticleCacheManager().setCacheListener(this);

        AppInstances.getSubscribeGroupManager().registerOnSelectedGroupChangeListener(this);
    }


    private void handleExitSubscribedAccountsFragment() {
        // The zero check keeps a second call, such as from onDestroy after a tab switch, from
        // reporting the same visit twice.
        if (_enterSubscribedAccountsFragmentTime > 0) {
            // Example: entered at 10,000 ms and left at 14,000 ms gives 13,000 < 14,000, so it is
            // reported; leaving at 12,000 ms is not.
            if (_enterSubscribedAccountsFragmentTime + kSubscribedAccountsFragmentStatMinTime < System.currentTimeMillis()) {
                UMAnalyticsHelper.reportEvent(ActivitySubscribe.this, "subscribed_accounts", "页面进入");
            }
            // Reset whether or not the visit was reported, so each visit counts at most once.
            _enterSubscribedAccountsFragmentTime = 0;
        }
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
        Resources r = getResources();
        if (mode == AppAttriManager.SkinModeType.Day) {

            mRootView.setBackgroundColor(getResources().getColor(R.color.bg_f9));

            navBar.setRightImageResource(R.drawable.icon_search_white);
            navBar.setRightSecondImageResource(R.drawable.icon_mark_read);

            tvSelectedGroupName.setTextColor(r.getColor(R.color.white));
            ivSelectedGroupLaunch.setImageResource(R.drawable.launch);

            vgSelectGroup.setBackgroundResource(R.drawable.title_nbar_click_selector);

            mSlidingTabLayout.setTextColorResource(R.color.tab_bar_text_selector);
            mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.bg_red_normal));
            vSlidingTabBottomLine.setBackgroundResource(R.color.divide_line_day);
            mSlidingTabLayout.setBackground(R.color.white);

        } else {

            mRootView.setBackgroundColor(getResources().getColor(R.color.bg_25));

            navBar.setRightImageResource(R.drawable.icon_search_white_night);
            navBar.setRightSecondImageResource(R.drawable.icon_mark_read_night);

            tvSelectedGroupName.setTextColor(r.getColor(R.color.gray_b2));
            ivSelectedGroupLaunch.setImageResource(R.drawable.launch_night);

            vgSelectGroup.setBackgroundResource(R.drawable.title_nbar_click_selector_night);

            mSlidingTabLayout.setTextColorResource(R.color.tab_bar_text_selector_night);
            mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.bg_red_normal_night));
            vSlidingTabBottomLine.setBackgroundResource(R.color.divide_line_night);
            mSlidingTabLayout.setBackground(R.color.bg_33);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vgSelectGroup: {
                UMAnalyticsHelper.reportEvent(ActivitySubscribe.this, "group", "展开分组事件");
                SubscribeGroupSheet.show(this);
                break;
            }

            case R.id.vgNavbarRight: {
                UMAnalyticsHelper.reportEvent(ActivitySubscribe.this, "subscribed_article", "搜索按钮点击事件");
                ActivitySearch.open(this);
                break;
            }

            case R.id.ivRightSecondIcon: {
                showMarkReadDlg();
                break;
            }

            default:
                break;
        }
    }

    private void showMarkReadDlg() {
        boolean isDay = AppInstances.getAppAttriManager().currentSkinIsDayMode();
        // Day mode passes 0 and night mode passes a night dialog layout.
        int resId = isDay ? 0 : R.layout.view_alert_dlg_night;
        String content = "标记全部文章为已读？";
        SDAlertDlg.showDlg(resId, "提示", content, this, new SDAlertDlg.SDAlertDlgClickListener() {
            @Override
            public void onAlertDlgClicked(boolean confirm) {
                if (confirm) {
                    // Runs only when the user confirms; cancelling leaves every article as it is.
                    markRead();
                }
            }
        });
    }

    private void markRead() {
        SubscribeGroup group = AppInstances.getSubscribeGroupManager().getSelectedGroup();
        // A null selected group means the whole subscribed article list is marked.
        if (group == null) {
            AppInstances.getSubscribedArticleList().markAllRead();
            UMAnalyticsHelper.reportEvent(this, "subscribed_article", "标记全部文章已读");

        } else {
            group.getArticleList().markAllRead();
            UMAnalyticsHelper.reportEvent(this, "subscribed_article", "标记分组文章已读");
        }
    }

    class FragmentAdapter extends FragmentPagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the instances built in getViews, not new ones; any index other than 0 or 1
            // gets null, which getCount keeps from being asked.
            if (i == kSubscribedArticlesFragmentIndex) {
                return fragments.get(0);
            } else if (i == kSubscribedAccountsFragmentIndex) {
                return fragments.get(1);
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == kSubscribedArticlesFragmentIndex) {
                return "文章";
            } else {
                return "公众号";
            }
        }
    }

    public void refresh() {
        // Refreshes only when the article tab is showing; unlike showAndRefreshSubscribedArticles
        // it does not switch tabs.
        if (viewPager.getCurrentItem() == kSubscribedArticlesFragmentIndex) {
            FragmentSubscribedArticles.refresh();
        }
    }

    @Override
    public void onSubscribedArticleCacheFinish(boolean res, String errorMsg, int count) {
        // The success toast depends on mResumed, but failure toasts show either way; an empty
        // error message is reported as the cache having stopped rather than failed.
        if (res) {
            if (mResumed) {
                ToastUtil.showLENGTH_SHORT("已缓存最近" + count + "篇文章");
            }
        } else {
            if (TextUtils.isEmpty(errorMsg)) {
                ToastUtil.showLENGTH_SHORT("缓存已停止");
            } else {
                ToastUtil.showLENGTH_SHORT("文章缓存失败，" + errorMsg);
            }
        }
    }

    @Override
    public void onSelectedGroupChange() {
        updateViewSelectedGroupName();
    }
}
