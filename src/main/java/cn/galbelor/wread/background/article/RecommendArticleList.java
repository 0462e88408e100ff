/*
 * Holds the interest-recommended article list fetched from "/index/interest_recommend". It keeps a
 * JSON copy of the raw reply entries in _lastJSONObject, in the same order as _items, so one index
 * finds an article in both. Refresh results go to the front and query-more results to the end.
 * After each change, the first 100 JSON entries are written to a GBK file in the data directory. A
 * preference flag records that this file exists, and the constructor reloads it through the same
 * reply handler used for server results.
 */
package cn.galbelor.wread.background.article;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendArticleList extends QueryList<ArticleBaseInfo> {
	private static final String kCacheFileName = "article_recommend_list.dat";
	private static final String kKeyHasCachedFlag = "article_recommend_list.cached";
	
	private final static int MAX_CACHE_SIZE = 100;
	
	/**
	 * Holds the JSON copy under "list". An empty array is put in the constructor before loadCache,
	 * so optJSONArray("list") is non-null when the merge and save code reads it.
	 */
	private JSONObject _lastJSONObject = new JSONObject();
	/**
	 * The number of items parsed from the most recent reply. It is reset on every reply, so a
	 * reply without a list leaves it at 0.
	 */
	private int _newRecommendCount;
	
	private boolean _hasCached;
	
	public RecommendArticleList() {
		JSONArray listArray = new JSONArray();
		try {
			_lastJSONObject.put("list", listArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Cached entries go through handleQuerySuccResult just like a server reply, so a non-empty
		// cache is added to _items and written back to the file straight away.
		loadCache();
	}
	
	public int newRecommendCount() {
		return _newRecommendCount;
	}
	
	// 删除该文章，JSON 镜像与 _items 同序，一并删除后重写缓存
	public void removeItemBy(long articleId) {
		// Only the first article with a matching id is removed. If there is no match, nothing is
		// notified and nothing is saved.
		for (int i = 0; i < _items.size(); ++i) {
			if (_items.get(i)._id == articleId) {
				_items.remove(i);
				_lastJSONObject.optJSONArray("list").remove(i);
				notifyListUpdate();
				saveCache();
				return;
			}
		}
	}
	
	private void loadCache() {
		// Without the flag, the cache file is not read at all, even if it exists on disk.
		_hasCached = AppController.instance().getCommonPreference().getBoolean(kKeyHasCachedFlag, false);
		if (_hasCached) {					
			String cachePath = getCachePath();			
			JSONObject object = FileEx.loadFromFile(new File(cachePath), "GBK");
			if (object != null) {
				handleQuerySuccResult(object);
			}
		}
	}
	
	private String getCachePath() {
		return AppInstances.getPathManager().dataDir() + kCacheFileName;
	}

	@Override
	protected void fillQueryBody(JSONObject object) throws JSONException {
		object.put("token", AppInstances.getAccount().getToken());
		// A count of 20 is requested only when the list is empty. Later requests leave the count
		// to the server.
		if (_items.isEmpty()) {
			object.put("expected_count", 20);
		}
	}

	@Override
	protected String getQueryUrl() {
		return ServerHelper.urlWithSuffix("/index/interest_recommend");
	}

	@Override
	protected ArticleBaseInfo parseItem(JSONObject object) {
		return new ArticleBaseInfo(object);
	}

	@Override
	protected HttpEngine getHttpEngine() {
		return AppInstances.getHttpEngine();
	}
	
	@Override
	public boolean hasMore() {
		// There is no server paging flag here, so any non-empty list reports that more can be
		// loaded.
		return !_items.isEmpty();
	}

	@Override
	protected void handleQuerySuccResult(JSONObject result) {
		JSONArray list = result.optJSONArray("list"); {
			_newRecommendCount = 0;
			
			ArrayList<ArticleBaseInfo> list1 = new ArrayList<ArticleBaseInfo>();
			
			boolean isQueryMore = isQueryMore();
			
			if (list != null) {
				for (int i = 0; i < list.length(); ++i) {
					JSONObject obj = list.optJSONObject(i);
					if (obj != null) {
						// ArticleBaseInfo is built by a constructor, so the null check passes for
						// every JSON object entry. Entries that are not objects are skipped here
						// but still copied into the JSON array below.
						ArticleBaseInfo item = parseItem(obj); {
							if (item != null ) {
								_newRecommendCount++;
								
								list1.add(item);
							}
						}
					}
				}
				
				
				// An empty reply changes neither list and skips both the notify and the save. For
				// example, with 5 items held, a refresh returning 3 gives 8 items, with the 3 new
				// ones first.
				if (!list1.isEmpty()) {					
					if (isQueryMore) {
						_items.addAll(list1);
					}
					else {
						_items.addAll(0, list1);
					}
					
					addNewJSONArrayTo_lastJSONObject(isQueryMore, list);
					notifyListUpdate();
					
					saveCache();
				}
			}
		}
	}

	@Override
	protected void fillJSONObjectHeaderInfo(JSONObject object) {
		ServerHelper.fillHeaderInfo(object);
	}
	
	private void addNewJSONArrayTo_lastJSONObject(boolean isQueryMore, JSONArray newArray) {
		JSONArray oldArray = _lastJSONObject.optJSONArray("list");
		
		// The two branches keep the JSON order the same as _items. Query-more appends the reply
		// entries to the old array. Refresh appends the old entries to the reply's own array,
		// which changes that array, and then makes it the stored list.
		try {
			if (isQueryMore) {
				for (int i = 0; i < newArray.length(); ++i) {
					oldArray.put(newArray.optJSONObject(i));
				}
				
				_lastJSONObject.put("list", oldArray);
			}
			else {
				for (int i = 0; i < oldArray.length(); ++i) {
					newArray.put(oldArray.optJSONObject(i));
				}
				
				_lastJSONObject.put("list", newArray);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void saveCache() {
		// The flag is committed only once, on the first save. After that, only the file is
		// rewritten.
		if (!_hasCached) {
			_hasCached = true;
			AppController.instance().getCommonPreference().edit().putBoolean(kKeyHasCachedFlag, true).commit();
		}
		
		try {
			JSONArray ramArray = _lastJSONObject.optJSONArray("list");
			// Only the file is trimmed, and memory keeps every entry. For example, with 130
			// entries the first 100 are written; after refreshes these are the newest, since
			// refreshes prepend.
			if (ramArray.length() > MAX_CACHE_SIZE) {
				JSONObject saveObject = new JSONObject();				
				JSONArray saveArray = new JSONArray();
				
				for (int i=0; i<MAX_CACHE_SIZE; ++i) {
					saveArray.put(ramArray.optJSONObject(i));
				}
				
				saveObject.put("list", saveArray);				
				FileEx.saveToFile(saveObject, new File(getCachePath()), "GBK");
			}
			else {
				FileEx.saveToFile(_lastJSONObject, new File(getCachePath()), "GBK");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
