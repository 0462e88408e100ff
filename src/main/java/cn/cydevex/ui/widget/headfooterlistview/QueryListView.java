/*
 * Binds a HeaderFooterListView to an IQueryList inside one frame. Pull-down and load-more gestures
 * from the header and footer reach this view, which calls the query list's refresh or queryMore.
 * The list's update, finish and clear events come back here to redraw the adapter, reset or finish
 * the header and footer, and switch the failure and empty views. Attach a list through init or
 * setQueryList before queries finish, since failure handling reads that list's item count. clear()
 * cancels the query and detaches every listener.
 */
package cn.cydevex.ui.widget.headfooterlistview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydevex.common_lib.R;
import cn.cydevex.data.list.BaseList;
import cn.cydevex.data.list.IQueryList;
import cn.cydevex.ui.Clearable;
import cn.cydevex.ui.widget.LoadFailView;
import cn.cydevex.ui.widget.headfooterlistview.header.RefreshHeaderCallBack;
import cn.cydevex.ui.widget.headfooterlistview.header.ViewRefreshHeader;

public class QueryListView extends FrameLayout implements RefreshHeaderCallBack, RefreshFooterCallBack,
        Clearable, BaseList.OnListUpdateListener, IQueryList.OnQueryFinishListener,
        IQueryList.OnClearListener {
    protected HeaderFooterListView refreshListView;
    protected Context _context;
    protected BaseAdapter _adapter;
    private IQueryList _queryList;
    private TextView tvNoContent;
    private LoadFailView viewLoadFail;
    private boolean _enableNoContentView;
    /**
     * Each disable flag only goes from false to true and is read when a gesture is checked, not
     * when the header or footer is built.
     */
    private boolean _disableHeaderView;
    private boolean _disableFooterView;
    private boolean _disableLoadFailView;
    /**
     * Optional extra listener that gets doRefresh after the query list has been asked to refresh.
     */
    private RefreshHeaderCallBack mHeaderCallback;
    public QueryListView(Context context) {
        super(context);

        _context = context;
        // getViews must run before initViews, which uses refreshListView and viewLoadFail found
        // here.
        getViews();
        initViews();
    }

    public QueryListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        _context = context;
        getViews();
        initViews();
    }

    private void getViews() {
        LayoutInflater inflater = LayoutInflater.from(_context);
        // Inflates into this frame itself, so the list, failure and empty views become its
        // children.
        inflater.inflate(R.layout.view_query_list, this);
        refreshListView = (HeaderFooterListView)findViewById(R.id.viewListInQueryList);
        viewLoadFail = (LoadFailView)findViewById(R.id.viewFailInQueryList);
        tvNoContent = (TextView)findViewById(R.id.tvNoContentInQueryList);
    }

    public void setEmptyVisibility(int visibility) {
        tvNoContent.setVisibility(visibility);
    }

    protected void initViews() {
        ViewRefreshHeader header = new ViewRefreshHeader(_context);
        refreshListView.setRefreshHeaderView(header, this);

        ViewLoadMoreFooter footer = new ViewLoadMoreFooter(_context);
        refreshListView.setLoadMoreFooterView(footer, this);

        // Tapping the failure view retries through refresh, so the refresh header is shown as
        // well.
        viewLoadFail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
    }

    public void disableHeaderView() {
        _disableHeaderView = true;
    }

    public void disableFooterView() {
        _disableFooterView = true;
    }

    public void disableLoadFailView() {
        _disableLoadFailView = true;
    }

    public void init(final IQueryList queryList, final BaseAdapter adapter) {
        initQueryList(queryList);
        _adapter = adapter;
        refreshListView.setAdapter(adapter);
    }

    private void initQueryList(IQueryList queryList) {
        // Passing the list already held does nothing, so listeners are never registered twice; a
        // new list first cancels and detaches the old one.
        if (_queryList != queryList) {
            clearQueryList();
            _queryList = queryList;
            // Resets header and footer state so gestures from the previous list do not carry over.
            refreshListView.resetState();

            queryList.registerOnListUpdateListener(this);
            queryList.registerOnQueryFinishListener(this);
            queryList.registerOnClearListener(this);
        }
    }

    public void refresh() {
        refreshListView.showRefresh();
        doRefresh();
    }

    public void setQueryList(final IQueryList queryList) {
        initQueryList(queryList);
    }

    @Override
    public boolean canPullDownRefresh() {
        return !_disableHeaderView;
    }

    @Override
    public void doRefresh() {
        // Hides any earlier failure view as soon as a new refresh starts.
        viewLoadFail.setVisibility(View.INVISIBLE);

        if (_queryList != null) {
            _queryList.refresh();
        }
        if (mHeaderCallback != null) {
            mHeaderCallback.doRefresh();
        }
    }

    public void setNoContentText(final String text) {
        _enableNoContentView = true;
        tvNoContent.setText(text);
    }

    public HeaderFooterListView listView() {
        return refreshListView;
    }

    @Override
    public boolean canLoadMore() {
        // Parsed as (!disabled && list != null) ? hasMore() : false, so it is false when the
        // footer is disabled or no list is attached.
        return !_disableFooterView && _queryList != null ? _queryList.hasMore() : false;
    }

    @Override
    public void doLoadMore() {
        if (!_disableFooterView && _queryList != null) {
            _queryList.queryMore();
        }
    }

    @Override
    public void onListUpdate() {
        if (_adapter != null) {
            _adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onQueryFinish(boolean res, boolean isRefresh, String errorMsg) {
        // isRefresh chooses the path: a refresh resets the header, while load-more finishes the
        // footer with the current hasMore. For example, a failed load-more with more pages left
        // calls onLoadMoreFinished(false, true).
        refreshListView.notifyFooterVisibilityChanged();
        if (isRefresh) {
            refreshListView.resetState();
        } else {
            refreshListView.onLoadMoreFinished(res, canLoadMore());
        }

        if (res) {
            viewLoadFail.setVisibility(View.INVISIBLE);
            setViewNoContentVisibility();
        } else {
            // On failure, a non-empty message is toasted, but the full failure view appears only
            // when the list holds no items, so rows already shown stay visible.
            if (!_disableLoadFailView) {
                if (!TextUtils.isEmpty(errorMsg)) {
                    Toast.makeText(_context, errorMsg, Toast.LENGTH_SHORT).show();
                }
                if (_queryList.itemCount() == 0) {
                    viewLoadFail.showLoadFail();
                }
            }
        }
    }

    @Override
    public void onQueryListClear() {
        refreshListView.resetState();
    }

    private void setViewNoContentVisibility() {
        // Does nothing until setNoContentText has been called; otherwise tvNoContent is left to
        // setEmptyVisibility.
        if (_enableNoContentView) {
            if (_queryList.itemCount() == 0) {
                tvNoContent.setVisibility(VISIBLE);
            } else {
                tvNoContent.setVisibility(GONE);
            }
        }
    }

    @Override
    public void clear() {
        clearQueryList();

        // Only a Clearable adapter is cleared and dropped; any other adapter stays referenced and
        // attached to the list.
        if (_adapter instanceof Clearable) {
            ((Clearable) _adapter).clear();
            _adapter = null;
        }
    }

    public void setRefreshHeaderCallBack(final RefreshHeaderCallBack callback) {
        mHeaderCallback = callback;
    }

    private void clearQueryList() {
        if (_queryList != null) {
            // Cancels the pending query before unregistering, and nulling the field lets a later
            // call with the same list register again.
            _queryList.cancelQuery();
            _queryList.unregisterOnListUpdateListener(this);
            _queryList.unregisterOnQueryFinishedListener(this);
            _queryList.unregisterOnClearListener(this);
            _queryList = null;
        }
    }
}
