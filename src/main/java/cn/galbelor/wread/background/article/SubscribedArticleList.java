/*
 * Holds the list of new articles from subscribed accounts, fetched from "/subscribe/new_subscribe"
 * and paged by article creation time in seconds. refresh asks for articles newer than the newest
 * held, or reloads everything if the subscriptions changed. queryMore asks for articles older than
 * the oldest held. Each reply is merged without repeating ids held in the list, trimmed to 200 on
 * refresh and saved to a GBK file with the paging flag and subscription time.
 * SubscribedArticleCacheManager is then told to delete stored data for articles that left the
 * list.
 */
package cn.galbelor.wread.background.article;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.util.LogEx;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.article.cache.SubscribedArticleCacheManager;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.utils.ServerConfig;
import cn.galbelor.wread.db.SimpleTable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribedArticleList extends QueryList<ArticleBaseInfo> {
	
	private static final String kCacheFileName = "SubscribedArticleList_v3.dat";
	private static final String kKeyHasMore = "has_more";
	/**
	 * loadCache reads these two keys, while saveCache writes the same strings as literals, so the
	 * two must stay in step.
	 */
	private static final String kKeySubscribeAccountUpdateT = "subscribe_ut";
	
	public final static int kMaxCacheSize = 200;
	private final static int kFlagHasMore = 1;
	
	/**
	 * These are time bounds in seconds, set just before each request. A value of 0 means the field
	 * is not sent.
	 */
	private int _startT;
	private int _endT;
	private int _newCount;
	
	private int _hasMore;
	/**
	 * Holds the subscription manager's update time as it was when the list was last fully
	 * reloaded. refresh compares it to the current value.
	 */
	private int _subscribeAccountUpdateT;
	
	public SubscribedArticleList() {
		loadCache();
	}
	
	private void loadCache() {
		String cachePath = getCachePath();
		JSONObject object = FileEx.loadFromFile(new File(cachePath), "GBK");
		if (object != null) {
			// Calls the base handler rather than this class's override, so loading skips the
			// clearing, de-duplication, saving and cache deletion done for server replies.
			super.handleQuerySuccResult(object);
			_hasMore = object.optInt(kKeyHasMore);
			_subscribeAccountUpdateT = object.optInt(kKeySubscribeAccountUpdateT);
		}
	}
	
	private String getCachePath() {
		return AppInstances.getPathManager().dataDir() + kCacheFileName;
	}

	@Override
	protected void fillQueryBody(JSONObject object) throws JSONException {
		if (_startT > 0) {
			object.put("start_t", _startT);
		}
		
		if (_endT > 0) {
			object.put("end_t", _endT);
		}
	}

	@Override
	protected String getQueryUrl() {
		return ServerConfig.urlWithSuffix("/subscribe/new_subscribe");
	}

	@Override
	protected ArticleBaseInfo parseItem(JSONObject object) {
		return new ArticleBaseInfo(object);
	}
	
	@Override
	public boolean hasMore() {
		return !_items.isEmpty() && (kFlagHasMore == _hasMore);
	}
	
	@Override
	public void refresh() {
		_startT = 0;
		_endT = 0;
		// If the subscriptions changed since the last full load, _startT stays 0 and the reply
		// handler clears the list. Otherwise it becomes the newest creation time held; for items
		// at 100, 250 and 180 that is 250.
		if (_subscribeAccountUpdateT == AppInstances.getSubscribedAccountManager().getUpdateTime()) {
			for (ArticleBaseInfo item : _items) {
				_startT = Math.max(_startT, item._createTimeSec );
			}
		}
		
		super.refresh();
	}

	@Override
	public void queryMore() {
		_startT = 0;
		_endT = 0;
		for (ArticleBaseInfo item : _items) {
			// This takes the smallest creation time held; for items at 100, 250 and 180 that is
			// 100. With no items, both bounds stay 0 and neither is sent.
			if (_endT == 0 || _endT > item._createTimeSec) {
				_endT = item._createTimeSec;
			}
		}

		super.queryMore();
	}
	
	public int newCount() {
		return _newCount;
	}

	@Override
	protected HttpEngine getHttpEngine() {
		return AppInstances.getHttpEngine();
	}
	
	private boolean hasItemWithArticleId(long articleId) {
		for (ArticleBaseInfo item : _items) {
			if (item._id == articleId) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	protected void handleQuerySuccResult(JSONObject result) {
		_newCount = result.optInt("cnt");
		int hasMore = result.optInt("has_more");
		LogEx.i("isQueryMore: " + isQueryMore() + ", newCount: " + _newCount + ", hasMore: " + hasMore);
		
		HashMap<Long, ArticleBaseInfo> removedArticles = new HashMap<Long, ArticleBaseInfo>();
		// Query-more only updates the paging flag. A refresh with no start time, or one whose
		// reply has has_more set to 1, drops every held item and records the current subscription
		// time. Any other refresh keeps the old items and the old flag.
		if (isQueryMore()) {
			_hasMore = hasMore;
		}
		else if (0 == _startT || 1 == hasMore){
			for (ArticleBaseInfo item : _items) {
				removedArticles.put(item._id, item);
			}
			_items.clear();
			
			_subscribeAccountUpdateT = AppInstances.getSubscribedAccountManager().getUpdateTime();
			_hasMore = hasMore;
		}
		
		JSONArray list = result.optJSONArray("list");
		if (list != null && list.length() > 0) {
			LogEx.i("list.length(): " + list.length());
			
			ArrayList<ArticleBaseInfo> items = new ArrayList<ArticleBaseInfo>(list.length());
			for (int i=0; i<list.length(); ++i) {
				JSONObject object = list.optJSONObject(i);
				if (object != null) {
					ArticleBaseInfo item = parseItem(object);
					// Ids already in _items are skipped. An id that comes back after a clear is
					// taken off removedArticles, so its cached data is kept.
					if (item != null && !hasItemWithArticleId(item._id)) {
						items.add(item);
						removedArticles.remove(item._id);
					}
				}
			}
			
			if (isQueryMore()) {
				_items.addAll(items);
			}
			else {
				_items.addAll(0, items);
				
				// Only refresh trims memory. For example, 190 held plus 20 new gives 210, and the
				// last 10 are removed and queued for cache deletion. Query-more may grow past 200,
				// but the save still writes at most 200.
				while (_items.size() > kMaxCacheSize) {
					ArticleBaseInfo item = _items.remove(_items.size() - 1);
					removedArticles.put(item._id, item);
				}
			}	
		}
		
		// The save and the notify run even for an empty list, so a changed paging flag or cleared
		// list is still stored. Cached data is deleted only after the file is written.
		saveCache();
		notifyListUpdate();
		
		if (!removedArticles.isEmpty()) {
			SubscribedArticleCacheManager.removeArticlesCacheData(removedArticles.values());
		}
	}

	@Override
	protected void fillJSONObjectHeaderInfo(JSONObject object) {
		ServerConfig.fillHeaderInfo(object);
	}
	
	private void saveCache() {
		JSONObject object = new JSONObject();
		try {
			object.put("has_more", _hasMore);
			object.put("subscribe_ut", _subscribeAccountUpdateT);
			
			JSONArray list = new JSONArray();
			for (int i=0; i<_items.size() && i<kMaxCacheSize; ++i) {
				list.put((_items.get(i)).serializeTo());
			}
			object.put("list", list);
			
			FileEx.saveToFile(object, new File(getCachePath()), "GBK");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void clear() {
		super.clear();
		
		_hasMore = 0;
		_subscribeAccountUpdateT = 0;
		
		// Writes the cache file again from the state after clearing, so the old items are not
		// loaded on the next start. It then removes all rows of the article cache table and resets
		// the cache manager.
		saveCache();
		SimpleTable.removeAll("subscribe_article_cache");
		AppInstances.getSubscribedArticleCacheManager().resetCacheState();
	}
}
