/*
 * Builds one TextView tab per PagerAdapter page inside a TabStrip that draws the indicator bar and
 * the dividers. setViewPager installs an internal page listener on the pager. That listener moves
 * and blends the indicator, scrolls the strip so the current tab is centred, marks it selected,
 * and forwards every event to the listener given to setOnPageChangeListener. The tab type only
 * affects tabs built by a later setViewPager. The text colour is applied both to existing tabs and
 * to tabs built later. Each setViewPager call rebuilds all tabs.
 */
package cn.galbelor.wread.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager 上方的标签栏: 标签文字取自 PagerAdapter.getPageTitle, 选中标签下方画指示条,
 * 随页面滑动移动; 点击标签切换页面。
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** TYPE_NORMAL: 标签按文字宽度排列, 可横向滚动; TYPE_BADGE: 标签等分整行宽度 */
    public enum SlidingTabType {
        TYPE_NORMAL, TYPE_BADGE
    }

    private static final int kTabPaddingDips = 16;
    private static final int kTabTextSizeSp = 15;
    private static final int kIndicatorHeightDips = 2;

    /**
     * The scroll view's only child; it holds the tabs and is invalidated whenever indicator or
     * divider data changes.
     */
    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private SlidingTabType mTabType = SlidingTabType.TYPE_NORMAL;
    private ColorStateList mTextColor;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport makes the strip at least as wide as this view, which lets TYPE_BADGE
        // weights share the full width.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** 标签间分隔线颜色, 不传则不画分隔线 */
    public void setDividerColors(int... colors) {
        mTabStrip.dividerColors = colors;
        mTabStrip.invalidate();
    }

    /**
     * Colours are picked per tab position modulo the array length; an empty array draws no
     * indicator.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.indicatorColors = colors;
        mTabStrip.invalidate();
    }

    /** ViewPager 的页面变化由本控件接管, 外部监听通过这里设置 */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /** 须在 setViewPager 之前调用 */
    public void setTabType(SlidingTabType type) {
        mTabType = type;
    }

    /** 标签文字颜色 (ColorStateList 资源, 选中标签处于 selected 状态) */
    public void setTextColorResource(int resId) {
        mTextColor = getResources().getColorStateList(resId);
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            ((TextView) mTabStrip.getChildAt(i)).setTextColor(mTextColor);
        }
    }

    /** 以颜色资源设置背景 */
    public void setBackground(int colorResId) {
        setBackgroundColor(getResources().getColor(colorResId));
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, so passing null leaves an empty strip.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            // This replaces any listener already on the pager; other code must register through
            // setOnPageChangeListener to keep receiving events.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        int padding = dpToPx(kTabPaddingDips);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, kTabTextSizeSp);
            tab.setPadding(padding, 0, padding, 0);
            tab.setText(adapter.getPageTitle(i));
            if (mTextColor != null) {
                tab.setTextColor(mTextColor);
            }
            // A final copy of i so that each click handler opens its own page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // In TYPE_BADGE mode each tab gets width 0 and weight 1, so tabs share the width
            // equally: 3 tabs in a 360 px strip are 120 px each. In TYPE_NORMAL mode tabs wrap
            // their text.
            LinearLayout.LayoutParams lp = mTabType == SlidingTabType.TYPE_BADGE
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            mTabStrip.addView(tab, lp);
        }
        // Places the indicator under the pager's current page with no offset, then marks that tab
        // selected so the selected state of the text colour applies.
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
        setSelectedTab(mViewPager.getCurrentItem());
    }

    private void setSelectedTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * Target is left + offset − (viewWidth − tabWidth)/2. For example, a tab with left 300 and
     * width 100 in a 360 px view gives 300 − 130 = 170. HorizontalScrollView clamps out-of-range
     * targets, such as a negative one for the first tab.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // 让选中标签尽量居中
            int targetScrollX = selectedChild.getLeft() + positionOffset
                    - (getWidth() - selectedChild.getWidth()) / 2;
            scrollTo(targetScrollX, 0);
        }
    }

    private int dpToPx(int dips) {
        // Rounds to the nearest pixel: 16 dp at density 1.5 gives (int)(24 + 0.5) = 24.
        return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state reported by onPageScrollStateChanged; onPageSelected uses it to tell a tap
         * jump from a swipe.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Skips the strip update for positions that have no tab, but still forwards the event.
            if (position >= 0 && position < mTabStrip.getChildCount()) {
                mTabStrip.onViewPagerPageChanged(position, positionOffset);
                View selectedTab = mTabStrip.getChildAt(position);
                // The pixel offset is the fraction times this tab's width: 0.5 on a 100 px tab
                // scrolls 50 px further.
                scrollToTab(position, (int) (positionOffset * selectedTab.getWidth()));
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // 点击标签切页时没有滑动过程, 指示条直接跳到目标标签
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // The selected state is updated on every selection, whether it came from a swipe or a
            // jump.
            setSelectedTab(position);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /** 放标签的行, 负责画指示条和分隔线 */
    private class TabStrip extends LinearLayout {
        /**
         * Default single colour, used for every tab until setSelectedIndicatorColors replaces it.
         */
        int[] indicatorColors = {0xFF33B5E5};
        /**
         * Empty by default, so no dividers are drawn until colours are given.
         */
        int[] dividerColors = {};
        private final Paint mPaint = new Paint();
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this enables it so that the indicator and
            // dividers are drawn.
            setWillNotDraw(false);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int count = getChildCount();
            // Nothing is drawn without tabs or when the stored position is outside them.
            if (count == 0 || mSelectedPosition < 0 || mSelectedPosition >= count) {
                return;
            }
            if (indicatorColors.length > 0) {
                View selected = getChildAt(mSelectedPosition);
                int left = selected.getLeft();
                int right = selected.getRight();
                int color = indicatorColors[mSelectedPosition % indicatorColors.length];
                // While swiping toward the next tab, the edges and colour are interpolated. At
                // offset 0.25, moving from a tab spanning 0–100 to one spanning 100–250 gives left
                // 25 and right (int)137.5 = 137.
                if (mSelectionOffset > 0f && mSelectedPosition < count - 1) {
                    View next = getChildAt(mSelectedPosition + 1);
                    int nextColor = indicatorColors[(mSelectedPosition + 1) % indicatorColors.length];
                    color = blendColors(nextColor, color, mSelectionOffset);
                    left = (int) (mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
                    right = (int) (mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
                }
                mPaint.setColor(color);
                // The indicator is a bar 2 dp tall along the strip's bottom edge.
                canvas.drawRect(left, height - dpToPx(kIndicatorHeightDips), right, height, mPaint);
            }
            if (dividerColors.length > 0) {
                // Dividers are 1 px wide, span the middle half of the height, and sit at the right
                // edge of every tab except the last.
                int top = height / 4;
                for (int i = 0; i < count - 1; i++) {
                    int x = getChildAt(i).getRight();
                    mPaint.setColor(dividerColors[i % dividerColors.length]);
                    canvas.drawRect(x, top, x + 1, height - top, mPaint);
                }
            }
        }

        /**
         * Mixes each channel, with ratio weighting color1. Alpha is dropped, so the result is
         * opaque. Red 255 against 0 at ratio 0.25 gives (int)63.75 = 63.
         */
        private int blendColors(int color1, int color2, float ratio) {
            float inverse = 1f - ratio;
            return Color.rgb((int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                    (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                    (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
        }
    }
}
