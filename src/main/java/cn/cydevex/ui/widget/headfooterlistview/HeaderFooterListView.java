/*
 * Adds pull-to-refresh and load-more to a ListView. onTouchEvent tracks a downward drag that
 * begins at the top of the list, reveals the header by shrinking its negative top padding, and on
 * release either calls doRefresh through the header callback or hides the header again. onScroll
 * starts doLoadMore through the footer callback when the last row comes into view. resetState
 * collapses the header and clears the footer flags; onLoadMoreFinished records a load-more's
 * outcome, and a failed one blocks scrolling from retrying until the footer is clicked.
 */
package cn.cydevex.ui.widget.headfooterlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.cydevex.ui.widget.headfooterlistview.header.RefreshHeaderBase.State;
import cn.cydevex.ui.widget.headfooterlistview.header.RefreshHeaderCallBack;
import cn.cydevex.ui.widget.headfooterlistview.header.ViewRefreshHeader;

/**
 * ListView with a pull-to-refresh header row and a load-more footer row. Pulling the header down
 * past its own height and letting go refreshes; scrolling to the footer loads more.
 */
public class HeaderFooterListView extends ListView implements AbsListView.OnScrollListener {

    //下拉距离与手指移动距离之比
    private static final int kPullRatio = 2;

    private ViewRefreshHeader mHeader;
    private RefreshHeaderCallBack mHeaderCallBack;
    private int mHeaderHeight;
    /**
     * mRecording: the current gesture is at the top and may become a pull; mDragging: the header
     * is being pulled; mStartY: the finger Y that the pull is measured from.
     */
    private boolean mRecording;
    private boolean mDragging;
    private float mStartY;

    private ViewLoadMoreFooter mFooter;
    private RefreshFooterCallBack mFooterCallBack;
    /**
     * mLoadingMore blocks a second load-more while one runs; mLoadMoreFailed keeps the fail view
     * up and blocks scroll-started loads until a footer click or resetState.
     */
    private boolean mLoadingMore;
    private boolean mLoadMoreFailed;

    private OnScrollListener mOnScrollListener;

    public HeaderFooterListView(Context context) {
        super(context);
        // The list listens to its own scrolls to start load-more; other listeners go through
        // setRefreshOnScrollListener and get each event forwarded.
        super.setOnScrollListener(this);
    }

    public HeaderFooterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public void setRefreshHeaderView(ViewRefreshHeader header, RefreshHeaderCallBack cb) {
        mHeader = header;
        mHeaderCallBack = cb;
        // Measured unspecified to get the header's natural height before any layout; that height,
        // used as negative top padding, hides it above the first row.
        header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeaderHeight = header.getMeasuredHeight();
        setHeaderTop(-mHeaderHeight);
        // Added as not selectable, so it takes no selection or row clicks.
        addHeaderView(header, null, false);
    }

    public void setLoadMoreFooterView(ViewLoadMoreFooter footer, RefreshFooterCallBack cb) {
        mFooter = footer;
        mFooterCallBack = cb;
        addFooterView(footer, null, false);
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a failed load-more is retried by a click.
                if (mLoadMoreFailed) {
                    mLoadMoreFailed = false;
                    startLoadMore();
                }
            }
        });
        // Shows the footer at once if the callback already reports more to load.
        notifyFooterVisibilityChanged();
    }

    /**
     * The listener also hears every scroll event this list uses for its footer.
     */
    public void setRefreshOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    //显示刷新中，不会调用doRefresh
    public void showRefresh() {
        if (mHeader != null) {
            setHeaderTop(0);
            mHeader.setState(State.kStateRefreshing);
        }
    }

    //收起头部，底部回到初始状态
    public void resetState() {
        mDragging = false;
        mRecording = false;
        if (mHeader != null) {
            setHeaderTop(-mHeaderHeight);
            mHeader.setState(State.kStateHide);
        }
        mLoadingMore = false;
        mLoadMoreFailed = false;
        // Clearing the failure lets scrolling start load-more again.
        notifyFooterVisibilityChanged();
    }

    public void notifyFooterVisibilityChanged() {
        if (mFooter != null) {
            // The footer shows either after a failure, keeping its fail view, or while more can
            // load, in which case it shows the loading view.
            boolean show = mLoadMoreFailed || (mFooterCallBack != null && mFooterCallBack.canLoadMore());
            mFooter.showContent(show);
            if (show && !mLoadMoreFailed) {
                mFooter.showLoading();
            }
        }
    }

    public void onLoadMoreFinished(boolean res, boolean canLoadMore) {
        mLoadingMore = false;
        mLoadMoreFailed = !res;
        if (mFooter != null) {
            if (res) {
                // On success the footer stays only if more remain; on failure it shows the fail
                // view until a click retries.
                mFooter.showContent(canLoadMore);
            } else {
                mFooter.showContent(true);
                mFooter.showLoadFail();
            }
        }
    }

    private void startLoadMore() {
        // The flag is set before the callback, so scroll events during the load start no second
        // one; both footer and callback must be set.
        mLoadingMore = true;
        mFooter.showContent(true);
        mFooter.showLoading();
        mFooterCallBack.doLoadMore();
    }

    private void setHeaderTop(int top) {
        mHeader.setPadding(mHeader.getPaddingLeft(), top, mHeader.getPaddingRight(), mHeader.getPaddingBottom());
    }

    private boolean isAtTop() {
        // At the top means row 0 is the first visible row and its top is not above the list's
        // edge; an empty list counts as at the top.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a header and callback, or while refreshing, touches go straight to the list.
        if (mHeader == null || mHeaderCallBack == null || mHeader.getState() == State.kStateRefreshing) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A press at the top starts recording at once.
            mRecording = isAtTop();
            mStartY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // The drag starts from where the finger is when the top of the list is first reached.
            if (!mRecording && isAtTop()) {
                mRecording = true;
                mStartY = ev.getY();
            }
            if (mRecording) {
                // The header moves half as far as the finger: a 300 px move with a 100 px header
                // gives pull 150, top padding 50 and release-to-refresh since 150 ≥ 100; a 120 px
                // move gives pull 60, padding -40 and drag-to-refresh.
                int pull = (int) (ev.getY() - mStartY) / kPullRatio;
                if (!mDragging && pull > 0 && mHeaderCallBack.canPullDownRefresh()) {
                    mDragging = true;
                }
                if (mDragging) {
                    // Moving back to or above the start point hides the header and ends the drag,
                    // while recording goes on.
                    if (pull <= 0) {
                        mDragging = false;
                        setHeaderTop(-mHeaderHeight);
                        mHeader.setState(State.kStateHide);
                        break;
                    }
                    setHeaderTop(pull - mHeaderHeight);
                    State state = pull >= mHeaderHeight ? State.kStateReleaseToRefresh : State.kStateDragToRefresh;
                    if (state != mHeader.getState()) {
                        mHeader.setState(state);
                    }
                    // Pins the list to its first row and consumes the move, so the list does not
                    // scroll while the header grows.
                    setSelection(0);
                    return true;
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mRecording = false;
            if (mDragging) {
                mDragging = false;
                // A refresh starts only if the release comes in release-to-refresh and the
                // callback still allows it; otherwise the header is hidden again.
                if (mHeader.getState() == State.kStateReleaseToRefresh && mHeaderCallBack.canPullDownRefresh()) {
                    showRefresh();
                    mHeaderCallBack.doRefresh();
                } else {
                    setHeaderTop(-mHeaderHeight);
                    mHeader.setState(State.kStateHide);
                }
                // The list saw no move, so it would take the release for a click on a row.
                ev.setAction(MotionEvent.ACTION_CANCEL);
            }
            break;
        default:
            break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // The footer row is showing. No load-more starts during a refresh, since it would cancel it.
        if (mFooter != null && mFooterCallBack != null && !mLoadingMore && !mLoadMoreFailed
                && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && (mHeader == null || mHeader.getState() != State.kStateRefreshing)
                && mFooterCallBack.canLoadMore()) {
            // E.g. 20 data rows plus header and footer give totalItemCount 22; with
            // firstVisibleItem 15 and 7 rows visible, 22 ≥ 22 starts the load.
            startLoadMore();
        }
    }
}
