/*
 * Discovery screen with four swipeable tabs (recommend, hot, rank, category), driven by a
 * ViewPager and a sliding tab strip. initData builds the fragment list that the inner adapter
 * serves, and the views are then bound and the strip is tied to the pager. On creation it moves to
 * the hot tab when no accounts are subscribed, schedules a delayed page-enter analytics event and
 * stores the time of the visit in the common preferences. Each page change re-applies the tab text
 * colours and schedules the report again; results from the login and add-account screens chain
 * into each other and refresh the recommend list.
 */
package cn.galbelor.wread.ui.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.cydevex.util.LogEx;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.discovery.recommend.RecommendPubAccountActivity;
import cn.galbelor.wread.ui.discovery.search.ActivitySearch;
import cn.galbelor.wread.ui.widget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class ActivityDiscovery extends ActivityBase implements View.OnClickListener {
    private SlidingTabLayout mSlidingTabLayout;
    private View mNavShadow;
    private List<Fragment> fragmentList = new ArrayList<>();
    private ViewPager viewPager;
    /**
     * Request codes matched in onActivityResult; code 101 leads on to a request made with code
     * 104.
     */
    public static final int kKeyRequestCodeLoginForAdd = 101;
    public static final int kRequestCodeAddPubAccount = 104;

    /**
     * Tab positions; they must match the order in which initData adds the fragments and the order
     * of the titles in getPageTitle.
     */
    private static final int kFragmentRecommendIndex = 0;
    private static final int kFragmentHotIndex = 1;
    private static final int kFragmentRankIndex = 2;
    private static final int kFragmentCategoryIndex = 3;

    private View vSearch; //搜索按钮
    private View vSlidingTabBottomLine;

    /**
     * Handler for the thread that creates the activity, holding at most one pending page-enter
     * report; mLastReportFragmentRunnable is that pending task, or null once it has run.
     */
    private Handler mHandler = new Handler();
    private Runnable mLastReportFragmentRunnable;

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinModeType) {
        // Day mode gets light backgrounds and the day tab selector; any other mode gets the night
        // variants.
        if (skinModeType == AppAttriManager.SkinModeType.Day) {
            mRootView.setBackgroundColor(getResources().getColor(R.color.bg_f9));
            mNavShadow.setBackgroundResource(R.color.divide_line_day);
            vSearch.setBackgroundResource(R.drawable.bg_title_bar);
            mSlidingTabLayout.setTextColorResource(R.color.tab_bar_text_selector);
            mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.bg_red_normal));
            vSlidingTabBottomLine.setBackgroundResource(R.color.divide_line_day);
            mSlidingTabLayout.setBackground(R.color.white);
        } else {
            mRootView.setBackgroundColor(getResources().getColor(R.color.bg_25));
            mNavShadow.setBackgroundResource(R.color.divide_line_night);
            vSearch.setBackgroundResource(R.drawable.bg_title_bar_night);
            mSlidingTabLayout.setTextColorResource(R.color.tab_bar_text_selector_night);
            mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.bg_red_normal_night));
            vSlidingTabBottomLine.setBackgroundResource(R.color.divide_line_night);
            mSlidingTabLayout.setBackground(R.color.bg_33);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // viewPager must already be bound and have its adapter at this point, because both calls
        // below read it.
        setCurrentFragment();

        // Reports the tab shown at start after the one-second delay, and only if the user is still
        // on that tab.
        delayReportFragmentEnter();

        //记录点击“发现”事件
        AppInstances.getCommonPreference()
                .edit()
                .putLong("key_click_discovery_item", System.currentTimeMillis())
                .commit();
    }

    /**
     * Opens on the hot tab (index 1) when the subscribed-account manager reports 0 items;
     * otherwise the pager stays on the recommend tab at index 0.
     */
    private void setCurrentFragment() {
        /**
         * 如果本地无公众号，就显示热门一列
         */
        if (AppInstances.getSubscribedAccountManager().itemCount() == 0) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_discovery;
    }

    @Override
    protected boolean initData() {
        // The order of these adds fixes each tab's index: 0 recommend, 1 hot, 2 rank, 3 category,
        // matching the k...Index constants and the page titles.
        fragmentList.add(new FragmentRecommend());
        fragmentList.add(new FragmentHot());
        fragmentList.add(new FragmentRank());
        fragmentList.add(new FragmentCategory());

        return true;
    }

    @Override
    public void getViews() {
        vSearch = findViewById(R.id.vSearch);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        mNavShadow = findViewById(R.id.navShadow);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        vSlidingTabBottomLine = findViewById(R.id.vSlidingTabBottomLine);
    }

    @Override
    public void initViews() {
        // Uses the support fragment manager because the pages are support-library fragments; the
        // tab strip is attached to this pager once the adapter is in place.
        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
        mSlidingTabLayout.setDividerColors();
        mSlidingTabLayout.setTabType(SlidingTabLayout.SlidingTabType.TYPE_BADGE);
        mSlidingTabLayout.setViewPager(viewPager);
    }

    @Override
    protected void registerListeners() {
        findViewById(R.id.vSearch).setOnClickListener(this);

        // The listener is set on the tab strip, not on the pager. onPageSelected re-applies the
        // tab text selector for the current skin and restarts the delayed report for the newly
        // selected page.
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (_appAttriManager.currentSkinIsDayMode()) {
                    mSlidingTabLayout.setTextColorResource(R.color.tab_bar_text_selector);
                } else {
                    mSlidingTabLayout.setTextColorResource(R.color.tab_bar_text_selector_night);
                }

                delayReportFragmentEnter();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vSearch:
                ActivitySearch.open(ActivityDiscovery.this);
                UMAnalyticsHelper.reportEvent(this, "discovery_search", "发现页面点击搜索按钮事件");
                break;
            default:
                break;
        }
    }

    /**
     * Debounces the page-enter analytics. It captures the current index now, cancels any report
     * still pending and posts a new one for one second later. When that report runs, it is sent
     * only if the pager is still on the captured page. For example, quick swipes from 0 through 1
     * to 2 produce a single report, for page 2.
     */
    private void delayReportFragmentEnter() {
        final int fragmentIndex = viewPager.getCurrentItem();

        if (null != mLastReportFragmentRunnable) {
            mHandler.removeCallbacks(mLastReportFragmentRunnable);
        }
        mLastReportFragmentRunnable = new Runnable() {
            @Override
            public void run() {
                mLastReportFragmentRunnable = null;
                LogEx.i("fragmentIndex: " + fragmentIndex + ", current_item: " + viewPager.getCurrentItem());
                // Compares the index captured when the task was posted with the page shown now, so
                // a tab left during the delay is not reported.
                if (fragmentIndex == viewPager.getCurrentItem()) {
                    String tag = "页面进入";
                    String eventId = "";
                    switch (fragmentIndex) {
                        case kFragmentRecommendIndex:
                            eventId = "discovery_new_recommend";
                            break;
                        case kFragmentHotIndex:
                            eventId = "discovery_hot_new";
                            break;
                        case kFragmentRankIndex:
                            eventId = "discovery_rank_new";
                            break;
                        case kFragmentCategoryIndex:
                            eventId = "discovery_category_new";
                            break;
                    }

                    UMAnalyticsHelper.reportEvent(ActivityDiscovery.this, eventId, tag);
                }
            }
        };
        // 1000 ms is how long a tab must stay selected before its enter event is sent.
        mHandler.postDelayed(mLastReportFragmentRunnable, 1000);
    }

    class FragmentAdapter extends FragmentPagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Positions outside the list return null instead of throwing; getCount limits the
            // pager to the list size, so normal paging always stays in range.
            return (i < 0 || i >= fragmentList.size()) ? null : fragmentList.get(i);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles follow the same index order as fragmentList; any other position gives
            // null.
            String title = null;
            switch (position) {
                case 0:
                    title = "推荐";
                    break;
                case 1:
                    title = "热门";
                    break;
                case 2:
                    title = "榜单";
                    break;
                case 3:
                    title = "分类";
                    break;
            }

            return title;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful login (101) opens the add-account screen with request code 104. A
        // successful result from that screen then refreshes the recommend tab through its static
        // refresh. Any other result is ignored.
        if (kKeyRequestCodeLoginForAdd == requestCode) {
            if (RESULT_OK == resultCode) {
                RecommendPubAccountActivity.open(this, kRequestCodeAddPubAccount, 0, null);
            }
        } else if (kRequestCodeAddPubAccount == requestCode) {
            if (RESULT_OK == resultCode) {
                FragmentRecommend.refresh();
            }
        }
    }

    /**
     * refresh the list of the current fragment
     */
    public void refresh() {
        // Refreshes only the visible tab, through each fragment's static refresh; the category tab
        // at index 3 has no branch and is left unchanged.
        if (viewPager.getCurrentItem() == kFragmentRecommendIndex) {
            FragmentRecommend.refresh();
        } else if (viewPager.getCurrentItem() == kFragmentRankIndex) {
            FragmentRank.refresh();
        } else if (viewPager.getCurrentItem() == kFragmentHotIndex) {
            FragmentHot.refresh();
        }
    }

}
