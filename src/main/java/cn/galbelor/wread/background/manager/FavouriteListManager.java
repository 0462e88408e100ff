/*
 * Mirrors the user's favourite articles locally as an in-memory list sorted newest first by
 * collection time. The list is backed by the "favor_article" table and a sync timestamp kept in
 * common preferences, and the constructor loads both. update pulls changes made since that
 * timestamp and repeats while the server reports more. addFavourite and removeFavourite call the
 * server and change local state only on success. List changes notify observers through
 * notifyListUpdate.
 */
package cn.galbelor.wread.background.manager;

import android.content.SharedPreferences;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.db.SimpleTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteListManager extends BaseList<ArticleBaseInfo> {
	
	public interface FavouriteTaskListener{
		void result(boolean res,String errMsg);
	}
	/**
	 * Preference key for the server timestamp of the last sync; zero means no sync has happened
	 * yet.
	 */
	public static final String keyLastUpdateTime = "favor_update_t_v1";
	
	private ArrayList<ArticleBaseInfo> _items = new ArrayList<ArticleBaseInfo>();
	/**
	 * Server-supplied cursor, sent back as "t" so the server returns only changes made after it.
	 */
	private long _lastUpdateTime;
	private SharedPreferences _pref;
	/**
	 * Non-null while a sync is running; update does nothing until the callback clears it.
	 */
	private HttpTask _updateTask;
	
	public FavouriteListManager() {
		_pref = AppInstances.getCommonPreference();
		loadFromDB();
	}
	
	public boolean containValue(long id){
		return null != getTarget(id);
	}
	
	public void addFavourite(final ArticleBaseInfo articleBaseInfo,
			final FavouriteTaskListener favouriteTaskListener) {
		JSONObject postData = new JSONObject();
		try {
			postData.put("aid", articleBaseInfo._id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ServerHelper.fillHeaderInfo(postData);
		
		HttpEngine httpEngine = AppInstances.getHttpEngine();
		String url = ServerHelper.urlWithSuffix("/article/favor");
		HttpTask focusTask = new PostTask(url, httpEngine, postData, new HttpTask.Listener() {
					@Override
					public void onTaskFinish(HttpTask task) {
						if (task.m_result._succ) {
							// The caller hears of success before the local table and list are
							// updated.
							favouriteTaskListener.result(true, task.m_result.errMsg());
							
							// Stores the server collection time for later sorts; the article is
							// inserted at index 0 with no resort, which keeps newest-first order
							// only when this time is the latest.
							articleBaseInfo._collectionTimeSec = task.m_result._data.optInt("ft");
							JSONObject data = null;
							try {
								data = articleBaseInfo.serializeTo();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The table row is replaced even when the article is already listed,
							// refreshing its stored data; the in-memory entry is added only when
							// absent.
							SimpleTable.replace("favor_article", articleBaseInfo._id, data);
							if (!containValue(articleBaseInfo._id)) {
								_items.add(0, articleBaseInfo);
								notifyListUpdate();
							}
						}else{
							favouriteTaskListener.result(false, task.m_result.errMsg());
						}
					}
				});
		focusTask.execute();
	}
	
	public void removeFavourite(final ArticleBaseInfo articleBaseInfo, final FavouriteTaskListener favouriteTaskListener) {
		JSONObject postData = new JSONObject();
		JSONArray aids = new JSONArray();
		aids.put(articleBaseInfo._id);
		try {
			postData.put("aids", aids);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ServerHelper.fillHeaderInfo(postData);

		HttpEngine httpEngine = AppInstances.getHttpEngine();
		String url = ServerHelper.urlWithSuffix("/my/delfavors");
		HttpTask focusCancelTask= new PostTask(url, httpEngine, postData, new HttpTask.Listener() {
					@Override
					public void onTaskFinish(HttpTask task) {
						if (task.m_result._succ) {
							// Local removal happens before the caller is told, unlike
							// addFavourite.
							deleteArticle(articleBaseInfo._id);
							notifyListUpdate();
							
							favouriteTaskListener.result(true, task.m_result.errMsg());
						}else{
							favouriteTaskListener.result(false, task.m_result.errMsg());
						}
					}
				});
		focusCancelTask.execute();
	}
	
	/**
	 * Linear search by id that returns null when the id is absent, which containValue turns into
	 * false.
	 */
	private ArticleBaseInfo getTarget(long target){
		ArticleBaseInfo result = null;
		Iterator<ArticleBaseInfo> iterator = _items.iterator();
		while(iterator.hasNext()){
			ArticleBaseInfo info = iterator.next();
			if (info._id == target) {
				result = info;
				break;
			}
		}
		return result;
	}
	
	@Override
	public int itemCount() {
		return _items.size();
	}

	@Override
	public ArticleBaseInfo itemAt(int i) {
		return _items.get(i);
	}
	
	public void update() {
		if (_updateTask == null) {
			JSONObject postData = new JSONObject();
			ServerHelper.fillHeaderInfo(postData);
			try {
				// Leaving out "t" on the first sync asks the server for the full favourites list.
				if (_lastUpdateTime != 0) {
					postData.put("t", _lastUpdateTime);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			HttpEngine httpEngine = AppInstances.getHttpEngine();
			String url = ServerHelper.urlWithSuffix("/my/favors");
			_updateTask = new PostTask(url, httpEngine, postData, new HttpTask.Listener() {
						@Override
						public void onTaskFinish(HttpTask task) {
							_updateTask = null;
							if (task.m_result._succ) {
								JSONObject data = task.m_result._data;
								long lastTS = data.optLong("t");
								// A reply without a nonzero "t" is ignored, leaving the cursor and
								// the list unchanged.
								if (lastTS != 0) {
									boolean hansMore = 1 == data.optInt("more");
									_lastUpdateTime = lastTS;
									_pref.edit().putLong(keyLastUpdateTime, _lastUpdateTime).commit();
									
									JSONArray arrayAdd = data.optJSONArray("list");
									JSONArray arrayDel = data.optJSONArray("delids");
									boolean hasUpdate = false;
									
									// Table additions and deletions for one page are written in a
									// single database transaction.
									AppInstances.getDB().beginTransaction();
									if (null != arrayAdd  &&  arrayAdd.length() > 0) {
										hasUpdate = true;
										addArticles(arrayAdd);
									}

									if (null != arrayDel  &&  arrayDel.length() > 0) {
										hasUpdate = true;
										deleteArticles(arrayDel);
									}
									AppInstances.getDB().setTransactionSuccessful();
									AppInstances.getDB().endTransaction();
									LogEx.i("hasUpdate: " + hasUpdate +", hasMore: " + hansMore);
									if (hasUpdate) {
										sortArticles();
									}
	
									// Fetches the next page; _updateTask is already null here, so
									// the guard lets the call through. Paging stops when a page
									// brings no changes or "more" is not 1.
									if (hasUpdate && hansMore) {
										update();
									}
								}
							}
						}
					});
			_updateTask.execute();
		}
	}
	
	private void addArticles(JSONArray list){
		for (int i = 0; i < list.length(); i++) {
			JSONObject data = list.optJSONObject(i);
			// Stops at the first entry that is not an object, so any later entries in the page are
			// skipped.
			if (data == null) {
				break;
			}
			long id = data.optLong("id");
			SimpleTable.replace("favor_article", id, data);
			
			if (!containValue(id)) {
				ArticleBaseInfo info = new ArticleBaseInfo(data);
				// Appended at the end of the list; sortArticles later moves it into place.
				_items.add(info);
			}
		}
	}
	
	private void deleteArticles(JSONArray list){
		for (int i = 0; i < list.length(); i++) {
			long id = list.optLong(i);
			deleteArticle(id);
		}
	}
	
	private void deleteArticle(long id) {
		for (ArticleBaseInfo item : _items) {
			if (item._id == id) {
				// The break right after removal keeps the for-each loop from advancing over the
				// changed list. Only the first match is removed, and the table row is deleted only
				// when the id is held in memory.
				_items.remove(item);
				SimpleTable.remove("favor_article", id);
				break;
			}
		}
	}
	
	/**
	 * Resetting the cursor to zero makes the next update fetch the full list again.
	 */
	public void clear() {
		_items.clear();
		_lastUpdateTime = 0;
		_pref.edit().putLong(keyLastUpdateTime, _lastUpdateTime).commit();
		SimpleTable.removeAll("favor_article");
		notifyListUpdate();
	}
	
	private void loadFromDB() {
		_lastUpdateTime = _pref.getLong(keyLastUpdateTime, 0);
		_items.clear();
		ArrayList<SimpleTable.Entry> list = SimpleTable.queryAll("favor_article");
		for (int i = 0; i < list.size(); i++) {
			JSONObject data = list.get(i).data;
			ArticleBaseInfo articleBaseInfo = new ArticleBaseInfo(data);
			_items.add(articleBaseInfo);
		}
		sortArticles();
	}
	
	private void sortArticles() {
		// Sorts by _collectionTimeSec in descending order; Collections.sort is stable, so articles
		// with equal times keep their relative order.
		Collections.sort(_items, new Comparator<ArticleBaseInfo>() {
			@Override
			public int compare(ArticleBaseInfo lhs, ArticleBaseInfo rhs) {
				if (lhs._collectionTimeSec > rhs._collectionTimeSec)
					return -1;
				else if (lhs._collectionTimeSec < rhs._collectionTimeSec)
					return 1;
				else
					return 0;
			}
		});
		notifyListUpdate();
	}

}
