package cn.galbelor.wread.background.data;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerConfig;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for paged lists. _offset 0 means a first-page load that replaces the items; any other
 * value means a load-more that appends to them.
 */
public abstract class QueryList<T> extends BaseList<T>{

    //列表数据
    protected final ArrayList<T> _items = new ArrayList<T>();

    private final HashSet<OnQueryFinishedListener> _queryListeners = new HashSet<OnQueryFinishedListener>();

    //查询列表任务
    private HttpTask _queryTask;

    protected int _offset;

    private int _total;

    @Override
    public int itemCount() {
        return _items.size();
    }

    @Override
    public T itemAt(int index) {
        // An index out of range gives null rather than an exception.
        if (index >=0 && index < _items.size())
        {
            return _items.get(index);
        }
        return null;
    }

    public void registerOnQueryFinishedListener(OnQueryFinishedListener l){
        _queryListeners.add(l);
    }

    public void unregisterOnQueryFinishedListener(OnQueryFinishedListener l){
        _queryListeners.remove(l);
    }

    public void query(){
        // A pending load-more is dropped in favour of a refresh. A refresh that is already running
        // is left alone, and no second request is made.
        if (_queryTask != null && _offset != 0){
            cancelQuery();
        }

        if (_queryTask == null){
            _offset = 0;
            doQuery();
        }
    }

    //查询更多
    public void queryMore(){
        // A pending refresh is dropped so the load-more can start. A load-more that is already
        // running is left alone.
        if (_queryTask != null && _offset == 0){
            cancelQuery();
        }

        if (_queryTask == null){
            // The next page starts after the items already held. With 20 items, offset is 20.
            _offset = _items.size();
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

    //是否还能在拉更多数据
    public boolean hasMore(){
        // _total comes from the last response. Before any response, or after clear, it is 0 and
        // this returns false.
        return _items.size() < _total;
    }

    public void clear(){
        _offset = 0;
        _total = 0;
        _items.clear();
        cancelQuery();
        notifyListUpdate();
    }

    protected boolean isQueryMore(){
        return _offset != 0;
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

    //子类可以改写，来处理查询结果
    protected void handleQuerySuccResult(JSONObject data){
        // Only a first-page result drops the old items. Pages after it are appended.
        if (_offset == 0){
            _items.clear();
        }

        _total = data.optInt("total");
        final JSONArray jsonArray = data.optJSONArray("list");
        if (jsonArray != null){
            for(int i=0; i<jsonArray.length(); ++i){
                final JSONObject itemData = jsonArray.optJSONObject(i);
                // Entries that are not objects, and items parseItem returns null for, are skipped.
                if (itemData != null){
                    final T item = parseItem(itemData);
                    if (item != null){
                        _items.add(item);
                    }
                }
            }
        }

        notifyListUpdate();
    }

    protected void doQuery(){
        final JSONObject body = new JSONObject();
        try {
            fillQueryBody(body);
        } catch (JSONException e) {
            // A failed field is only logged. The request still goes out with what was filled.
            e.printStackTrace();
        }

        ServerConfig.fillHeaderInfo(body);

        final String url = getQueryUrl();
        HttpEngine engine = AppInstances.getHttpEngine();

        _queryTask = new PostTask(url,engine,body,new HttpTask.Listener() {

            @Override
            public void onTaskFinish(HttpTask task) {
                // The task is cleared before results and listeners run, so a listener can start
                // query or queryMore again.
                _queryTask = null;
                if (task.m_result._succ)
                {
                    handleQuerySuccResult(task.m_result._data);
                }
                notifyQueryFinish(task.m_result._succ,task.m_result.errMsg());
            }
        });

        _queryTask.execute();
    }

    private void notifyQueryFinish(boolean result,String errMsg){
        // Iterating a copy lets a listener unregister itself during the callback.
        final ArrayList<OnQueryFinishedListener> listeners = new ArrayList<OnQueryFinishedListener>(_queryListeners);
        // The flag is read when the request finishes, from the _offset that request used.
        final boolean queryMore = isQueryMore();
        for (OnQueryFinishedListener listener:listeners){
            listener.onQueryFinished(result,queryMore,errMsg);
        }
    }

    public interface OnQueryFinishedListener{
        void onQueryFinished(boolean succ,boolean queryMore,String errMsg);
    }
}
