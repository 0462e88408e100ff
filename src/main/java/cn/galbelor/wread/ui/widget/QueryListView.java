/*
 * A FrameLayout that shows a list with a pull-to-refresh header and a load-more footer, plus a
 * load-failure view and an empty-content view, and runs a QueryList through them. init() must be
 * called before any data flows: it attaches the adapter and registers this view as the list-update
 * and query-finished listener. The header and footer get this view as their callback, so
 * refreshing and paging go through doRefresh() and doLoadMore(), which call query() and
 * queryMore(). Results come back in onQueryFinished, which ends the active gesture and picks which
 * of the failure view, the empty view and the list to show. clear() cancels the query and detaches
 * everything.
 */
package cn.galbelor.wread.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.cydevex.ui.Clearable;
import cn.cydevex.ui.widget.LoadFailView;
import cn.cydevex.ui.widget.headfooterlistview.HeaderFooterRefreshListView;
import cn.cydevex.ui.widget.headfooterlistview.RefreshFooterCallBack;
import cn.cydevex.ui.widget.headfooterlistview.ViewLoadMoreFooter;
import cn.cydevex.ui.widget.headfooterlistview.header.RefreshHeaderCallBack;
import cn.cydevex.ui.widget.headfooterlistview.header.ViewRefreshHeader;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.data.BaseList;
import cn.galbelor.wread.background.data.QueryList;

/**
 * 支持分页请求加载的列表View，可以用在需要分页请求的listview中
 * 1. 可重写 {#setListHeaderAndFooter} 决定使用什么样式的header和footer
 * 2. 开启 viewLoadFail 的点击重试功能
 * 3. 提供 {#hideFooter} 方法移除 footer
 */
public class QueryListView extends FrameLayout
        implements RefreshHeaderCallBack,RefreshFooterCallBack, Clearable, QueryList.OnQueryFinishedListener, BaseList.OnListUpdateListener {

    /**
     * Null until init() and again after clear(); every use outside onQueryFinished checks for null
     * first.
     */
    private QueryList _queryList;
    protected BaseAdapter _adapter;
    /**
     * Returned by canRefresh(); stays false until init() sets it.
     */
    private boolean _canRefresh;
    protected HeaderFooterRefreshListView viewList;
    private LoadFailView viewLoadFail;

    /**
     * Off by default; enableShowLoadNoItemView() turns it on so that successful queries toggle
     * viewLoadNoItem.
     */
    private boolean showLoadNoItemView = false;
    private LinearLayout viewLoadNoItem;

    public QueryListView(Context context) {
        super(context);
        initViews(context);
    }

    public QueryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Order matters: the child views must be inflated and looked up before the header, footer and
     * retry click are wired to them.
     */
    private void initViews(Context context) {
        getViews(context);
        setListHeaderAndFooter(context);
        viewLoadFail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the failure view shows the refresh indicator and reruns the first-page
                // query; doRefresh also hides the failure view again.
                viewList.showRefresh();
                doRefresh();
            }
        });
    }

    private void getViews(Context context){
        LayoutInflater.from(context).inflate(R.layout.view_query_list,this);
        viewList = (HeaderFooterRefreshListView) findViewById(R.id.viewList);
        viewLoadFail = (LoadFailView) findViewById(R.id.viewLoadFail);
        viewLoadNoItem = (LinearLayout) findViewById(R.id.viewNoContent);
    }

    /**
     * Overridable hook that runs from the constructor, before init() and before subclass fields
     * are set; subclasses may install other header or footer views, passing this view as the
     * callback.
     */
    protected void setListHeaderAndFooter(Context context){
        ViewRefreshHeader header = new ViewRefreshHeader(context);
        viewList.setRefreshHeaderView(header, this);

        ViewLoadMoreFooter footer = new ViewLoadMoreFooter(context);
        viewList.setLoadMoreFooterView(footer, this);
    }

    /**
     * Until this runs, doRefresh and doLoadMore do nothing and canLoadMore reports false. The
     * adapter is attached before the listeners are registered, so any update that arrives already
     * finds the adapter in place.
     */
    public void init(boolean canRefresh, QueryList queryList, BaseAdapter adapter) {
        _canRefresh = canRefresh;

        _queryList = queryList;
        _adapter = adapter;

        viewList.setAdapter(adapter);
        viewList.notifyFooterVisibilityChanged();

        queryList.registerOnListUpdateListener(this);
        queryList.registerOnQueryFinishedListener(this);
    }

    /**
     * Programmatic refresh that takes the same path as the retry tap.
     */
    public void refresh(){
        viewList.showRefresh();
        doRefresh();
    }

    public void enableShowLoadNoItemView(){
        this.showLoadNoItemView = true;
    }

    public void showRefresh(){
        viewList.showRefresh();
    }

    public void hideRefresh(){viewList.onRefreshFinished();}

    public void showLoadFail(){viewLoadFail.setVisibility(View.VISIBLE);}

    public void hideFooter() {viewList.setLoadMoreFooterView(null, this);}

    public HeaderFooterRefreshListView listView(){return viewList;}

    @Override
    public boolean canRefresh() {
        return _canRefresh;
    }

    @Override
    public void doRefresh() {
        // An earlier failure view is hidden as soon as a new first-page query starts, even when no
        // QueryList is attached.
        viewLoadFail.setVisibility(View.INVISIBLE);
        if (_queryList != null)
        {
            _queryList.query();
        }
    }

    @Override
    public boolean canLoadMore() {
        // With no QueryList attached, load-more is reported as unavailable.
        return _queryList != null ? _queryList.hasMore() : false;
    }

    @Override
    public void doLoadMore() {
        if(_queryList != null)
        {
            _queryList.queryMore();
        }
    }

    @Override
    public void clear() {
        if (_queryList != null)
        {
            _queryList.cancelQuery();
            _queryList.unregisterOnListUpdateListener(this);
            _queryList.unregisterOnQueryFinishedListener(this);

            _queryList = null;
        }

        if (_adapter instanceof Clearable)
        {
            ((Clearable)_adapter).clear();
            _adapter = null;
        }
    }

    @Override
    public void onListUpdate() {
        viewList.notifyFooterVisibilityChanged();
        if (_adapter != null)
            _adapter.notifyDataSetChanged();
    }

    @Override
    public void onQueryFinished(boolean res, boolean queryMore, String errorMsg) {
        if (queryMore)
        {
            viewList.onLoadMoreFinished(res, canLoadMore());
        }
        else {
            viewList.onRefreshFinished();
        }

        if (res)
        {
            viewLoadFail.setVisibility(View.INVISIBLE);
            if(showLoadNoItemView){
                if(_queryList.itemCount() == 0) viewLoadNoItem.setVisibility(View.VISIBLE);
                else viewLoadNoItem.setVisibility(View.GONE);
            }
        }
        else {
            AppController.instance().showToast(errorMsg,Toast.LENGTH_SHORT);
            if (_queryList.itemCount() == 0){
                viewLoadFail.showLoadFail();
            }
        }
    }
}
