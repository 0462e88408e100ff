/*
 * Fetches search suggestions for a keyword from the server and exposes them as a list of strings.
 * Call setKeyWord before query, which posts the account token and the keyword to the suggest
 * endpoint. onTaskFinish ignores any reply but the latest one. On success it rebuilds the list
 * with the keyword first, drops server entries equal to it, and notifies list observers. On
 * failure it shows the error in a toast and leaves the list as it was.
 */
package cn.galbelor.wread.background.discovery.search;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.background.utils.ToastUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestList extends BaseList<String> implements HttpTask.Listener{

	private ArrayList<String> _list = new ArrayList<String>();
	/**
	 * Holds only the most recent request; each query call replaces it, so onTaskFinish can drop
	 * replies from older requests.
	 */
	private HttpTask _task;
	private String _keyWord;
	
	public SearchSuggestList() {
		
	}
	
	public void setKeyWord(String keyWord){
		_keyWord = keyWord;
	}
	
	public void query(){
		JSONObject postData = new JSONObject();
		try {
			String token = AppInstances.getAccount().getToken();
			postData.put("token", token);
			postData.put("q", _keyWord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ServerHelper.fillHeaderInfo(postData);
		String url = getQueryUrl();
		HttpEngine engine = AppInstances.getHttpEngine();
		_task = new PostTask(url, engine, postData, this);
		_task.execute();
	}
	
	private String getQueryUrl() {
		return ServerHelper.urlWithSuffix("/search/suggest");
	}
	
	@Override
	public int itemCount() {
		return _list.size();
	}

	@Override
	public String itemAt(int index) {
		return _list.get(index);
	}

	@Override
	public void onTaskFinish(HttpTask task) {
		if (task != _task) {
			return;
		}
		_task = null;
		LogEx.e(task.m_result.toString());
		if (task.m_result._succ) {
			_list.clear();
			JSONArray list = task.m_result._data.optJSONArray("list");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					try {
						String str = list.getString(i);
						// The comparison ignores case, so server entries equal to the keyword are
						// dropped because the keyword is inserted first below; keyword "Java" with
						// server list ["java","javafx"] gives ["Java","javafx"].
						if (!str.toLowerCase().equals(_keyWord.toLowerCase())) {
							_list.add(str);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// The keyword is added even when the server list is empty or missing, so every
			// successful reply yields at least one item.
			_list.add(0, _keyWord);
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

	public void clear() {
		LogEx.e("clear操作");
		_list.clear();
		notifyListUpdate();
	}
}
