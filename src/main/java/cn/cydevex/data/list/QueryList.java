/*
 * Keeps a paged list that is fetched by POSTing a JSON body. Subclasses supply the URL, the
 * engine, the header fields and the item parsing. refresh and queryMore each start at most one
 * request through doQuery, and each cancels a pending request of the other kind. The finished task
 * comes back through onQueryTaskFinish, which merges the page in handleQuerySuccResult and then
 * tells the query listeners. _items, _skippedCount and _total together decide the next offset and
 * whether more pages remain.
 */
package cn.cydevex.data.list;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for paged lists. A refresh loads the first page and replaces the items; a load-more
 * appends the page that starts at getQueryMoreOffset().
 */
public abstract class QueryList<T> extends BaseList<T> implements IQueryList{

    //列表数据
    protected final ArrayList<T> _items = new ArrayList<T>();

    /**
     * These sets ignore a listener registered twice and have no fixed call order. Notify loops
     * copy them first, so a callback can unregister itself.
     */
    private final HashSet<OnQueryFinishListener> _queryListeners = new HashSet<OnQueryFinishListener>();

    private final HashSet<OnClearListener> _clearListeners = new HashSet<OnClearListener>();

    //查询列表任务
    private HttpTask _queryTask;

    protected int _offset;

    //当前（或最近一次）请求是否为查询更多
    private boolean _queryMore;

    protected int _total;

    //Entries of the server's list that were skipped, so they count towards the next offset
    private int _skippedCount;

    //Kind of the request whose result is being delivered
    private boolean _finishedQueryMore;

    @Override
    public int itemCount() {
        return _items.size();
    }

    @Override
    public T itemAt(int index) {
        // Out-of-range indexes, negative ones included, give null instead of throwing.
        if (index >=0 && index < _items.size())
        {
            return _items.get(index);
        }
        return null;
    }

    public void registerOnQueryFinishListener(OnQueryFinishListener l){
        _queryListeners.add(l);
    }

    public void unregisterOnQueryFinishedListener(OnQueryFinishListener l){
        _queryListeners.remove(l);
    }

    public void registerOnClearListener(OnClearListener l){
        _clearListeners.add(l);
    }

    public void unregisterOnClearListener(OnClearListener l){
        _clearListeners.remove(l);
    }

    public void refresh(){
        // A pending load-more is dropped in favour of the refresh. A pending refresh is left
        // running, and this call then starts nothing.
        if (_queryTask != null && _queryMore){
            cancelQuery();
        }

        if (_queryTask == null){
            _queryMore = false;
            _offset = 0;
            doQuery();
        }
    }

    //查询更多
    public void queryMore(){
        // Mirror of refresh: a pending refresh is cancelled, while a pending load-more is kept and
        // no second one is started.
        if (_queryTask != null && !_queryMore){
            cancelQuery();
        }

        if (_queryTask == null){
            _queryMore = true;
            // The offset is fixed here, before the request, and fillQueryBody sends this value.
            _offset = getQueryMoreOffset();
            doQuery();
        }
    }

    //取消查询任务
    public void cancelQuery(){
        if (_queryTask != null) {
            _queryTask.cancel();
            _queryTask = null;
        }
    }

    public boolean isQuerying(){
        return _queryTask != null;
    }

    //是否还能在拉更多数据
    public boolean hasMore(){
        // Skipped entries count as consumed: with total 50, 18 items and 2 skipped, 20 < 50, so
        // more remain.
        return _items.size() + _skippedCount < _total;
    }

    public void clear(){
        _offset = 0;
        _total = 0;
        _skippedCount = 0;
        _items.clear();
        cancelQuery();
        notifyListUpdate();
        for (OnClearListener listener:new ArrayList<OnClearListener>(_clearListeners)){
            listener.onQueryListClear();
        }
    }

    protected boolean isQueryMore(){
        return _queryMore;
    }

    //查询更多时的起点，默认接在已有数据之后：已有20条时为20
    protected int getQueryMoreOffset(){
        return _items.size() + _skippedCount;
    }

    /**
     * 填充查询的数据部分
     * @param queryBody
     * @throws JSONException
     */
    protected void fillQueryBody(JSONObject queryBody) throws JSONException{
        queryBody.put("offset",_offset);
    }

    //子类解析数据项
    protected abstract T parseItem(final JSONObject dataJson);

    //子类填充查询的地址
    protected abstract String getQueryUrl();

    protected abstract HttpEngine getHttpEngine();

    //子类填充头部信息
    protected abstract void fillJSONObjectHeaderInfo(JSONObject body);

    //子类可以改写，来处理查询结果
    protected void handleQuerySuccResult(JSONObject data){
        // A refresh replaces everything, so the skipped count restarts from zero. A load-more
        // keeps both and appends.
        if (!isQueryMore()){
            _items.clear();
            _skippedCount = 0;
        }

        _total = data.optInt("total");
        final JSONArray jsonArray = data.optJSONArray("list");
        if (jsonArray != null){
            final int held = _items.size();
            for(int i=0; i<jsonArray.length(); ++i){
                final JSONObject itemData = jsonArray.optJSONObject(i);
                if (itemData != null){
                    final T item = parseItem(itemData);
                    if (item != null){
                        _items.add(item);
                    }
                }
            }
            // Entries that are not objects, or that parseItem turns into null, are counted here.
            // With 20 entries and 2 rejected, held is 0 and 18 are added, so 20 - 18 = 2 more are
            // skipped and the next offset is 20, not 18.
            _skippedCount += jsonArray.length() - (_items.size() - held);
        }

        notifyListUpdate();
    }

    protected void doQuery(){
        final JSONObject body = new JSONObject();
        try {
            // A JSONException here is only printed, and the request is still sent with whatever
            // fields were put.
            fillQueryBody(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        fillJSONObjectHeaderInfo(body);

        final String url = getQueryUrl();
        HttpEngine engine = getHttpEngine();

        // _queryTask is set before execute. Until onQueryTaskFinish clears it, isQuerying is true
        // and a repeat call of the same kind starts nothing.
        _queryTask = new PostTask(url,engine,body,new HttpTask.Listener() {

            @Override
            public void onTaskFinish(HttpTask task) {
                onQueryTaskFinish(task.m_result._succ,task.m_result._data,task.m_result.errMsg());
            }
        });

        _queryTask.execute();
    }

    void onQueryTaskFinish(boolean succ,JSONObject data,String errMsg){
        // The task is cleared before results and listeners run, so a listener can start
        // refresh or queryMore again.
        _queryTask = null;
        // Any refresh or queryMore called during handleQuerySuccResult sets _queryMore anew, so
        // the finished kind is copied before that can happen.
        _finishedQueryMore = _queryMore;
        if (succ)
        {
            handleQuerySuccResult(data);
        }
        // Listeners are told on failure too, with the items left as they were.
        notifyQueryFinish(succ,errMsg);
    }

    private void notifyQueryFinish(boolean result,String errMsg){
        final ArrayList<OnQueryFinishListener> listeners = new ArrayList<OnQueryFinishListener>(_queryListeners);
        // The flag is captured when the request finishes; it is the kind of request that finished.
        final boolean isRefresh = !_finishedQueryMore;
        for (OnQueryFinishListener listener:listeners){
            listener.onQueryFinish(result,isRefresh,errMsg);
        }
    }
}
