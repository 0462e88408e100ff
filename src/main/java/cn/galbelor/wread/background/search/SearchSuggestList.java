/*
 * Fetches search autocomplete suggestions for a typed keyword and exposes them as a list of
 * strings. Call setKeyWord first, then query, which posts the account token and keyword to the
 * suggest URL. The HTTP task calls back onTaskFinish, which rebuilds the list from the reply's
 * "list" array and notifies list listeners, or shows the error as a toast. Only the reply to the
 * latest request is applied.
 */
package cn.galbelor.wread.background.search;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerConfig;
import cn.galbelor.wread.background.utils.ToastUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索自动补全提示词列表
 */
public class SearchSuggestList extends BaseList<String> implements
        HttpTask.Listener {
    private ArrayList<String> _list = new ArrayList<String>();
    private int _total;

    /**
     * The request in flight. Each query replaces it, and it is reset to null once its reply is
     * handled.
     */
    private HttpTask _task;
    // 输入的关键字
    private String _keyWord;

    public void setKeyWord(String keyWord) {
        _keyWord = keyWord;
    }

    public void query() {
        // 组织post数据
        JSONObject postData = new JSONObject();
        try {
            String token = AppInstances.getAccount().getToken();
            postData.put("token", token);
            postData.put("q", _keyWord);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerConfig.fillHeaderInfo(postData);

        String url = getQueryUrl();
        HttpEngine engine = AppInstances.getHttpEngine();
        // Passing this as the listener routes the reply to onTaskFinish.
        _task = new PostTask(url, engine, postData, SearchSuggestList.this);

        _task.execute();
    }

    /**
     * 获取查询url
     */
    private String getQueryUrl() {
        return ServerConfig.urlWithSuffix(ServerConfig.kSearchSuggest);
    }

    @Override
    public int itemCount() {
        return _total;
    }

    @Override
    public String itemAt(int position) {
        return _list.get(position);
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        // A reply to an older request is dropped, so a slow response cannot overwrite suggestions
        // for a newer keyword.
        if (task != _task) {
            return;
        }
        _task = null;
        // On failure the previous suggestions stay in place; only the error toast is shown.
        if (task.m_result._succ) {
            _list.clear();
            _total = 0;
            JSONArray lst = task.m_result._data.optJSONArray("list");
            if (lst != null) {
                // itemCount reports this array length.
                _total = lst.length();
                for (int i = 0; i < lst.length(); i++) {
                    try {
                        String str = lst.getString(i);
                        _list.add(str);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        notifyQueryFinish(task.m_result._succ, task.m_result.errMsg());
    }

    private void notifyQueryFinish(boolean res, String errorMsg) {
        if (res) {
            notifyListUpdate();
        } else {
            ToastUtil.showLENGTH_SHORT(errorMsg);
        }
    }

    /**
     * Empties the suggestions and notifies listeners so bound views show nothing.
     */
    public void clear() {
        _total = 0;
        _list.clear();
        notifyListUpdate();
    }
}
