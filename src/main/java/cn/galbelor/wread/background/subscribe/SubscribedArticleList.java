/*
 * Holds the feed of subscribed-account articles, newest first, with at most 200 kept after a
 * refresh, cached in a GBK JSON file that is loaded at construction. refresh() fetches either from
 * the newest article's time or as a full reload when the subscribed-account list has changed since
 * the last full load. handleQuerySuccResult merges each reply, trims the tail, saves the cache,
 * signals the update and purges stored article data for every article that dropped out.
 */
package cn.galbelor.wread.background.subscribe;

import cn.cydevex.util.LogEx;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.article.cache.SubscribedArticleCacheManager;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroup;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.db.SimpleTable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribedArticleList extends SubscribedArticleListBase {
    private static final String kCacheFileName = "SubscribedArticleList_v4.dat";
    private static final String kKeyHasMore = "has_more";
    private static final String kKeySubscribeAccountUpdateT = "subscribe_ut";

    /**
     * Limits the list after a refresh merge and the number of entries written to the cache.
     */
    public static final int kMaxCacheSize = 200;

    /**
     * The account manager's timestamp recorded at the last full reload; refresh() compares it with
     * the current value.
     */
    private int _subscribeAccountUpdateT;
    /**
     * The "cnt" value of the latest successful reply, 0 until one arrives.
     */
    private int _newCount;

    public SubscribedArticleList() {
        loadCache();
    }

    @Override
    public int newCount() {
        return _newCount;
    }

    private void loadCache() {
        String filePath = getCachePath();
        JSONObject jsonFormatData = FileEx.loadFromFile(new File(filePath), "GBK");
        if (jsonFormatData != null) {
            // Calls the inherited parser rather than this class's override, so loading does not
            // rewrite the cache, reset _newCount or purge article data.
            super.handleQuerySuccResult(jsonFormatData);
            _hasMore = jsonFormatData.optInt(kKeyHasMore);
            _subscribeAccountUpdateT = jsonFormatData.optInt(kKeySubscribeAccountUpdateT);
        }
    }

    private String getCachePath() {
        return AppInstances.getPathManager().dataDir() + kCacheFileName;
    }

    @Override
    protected String getQueryUrl() {
        return ServerHelper.urlWithSuffix("/subscribe/new_subscribe");
    }

    @Override
    public void refresh() {
        _startT = 0;
        _endT = 0;

        // 如果已经改变和服务器同步了新的公众号列表的话，那就从新拉取这个列表的最新文章
        // 否则就增量获取
        SubscribedAccountManager accountAccountList = AppInstances.getSubscribedAccountManager();
        // If the accounts are unchanged, start_t becomes the newest creation time (for items at
        // 100, 250 and 180 it is 250). Otherwise _startT stays 0 and no start_t is sent, which
        // makes it a full reload.
        if (_subscribeAccountUpdateT == accountAccountList.getUpdateTime()) {
            for (ArticleBaseInfo info : _items) {
                _startT = Math.max(_startT, info._createTimeSec);
            }
        }

        super.refresh();
    }

    @Override
    protected void handleQuerySuccResult(JSONObject jsonFormatData) {
        _newCount = jsonFormatData.optInt("cnt");
        int hasMore = jsonFormatData.optInt(kKeyHasMore);

        LogEx.i("isQueryMore: " + isQueryMore() + ", newCount: " + _newCount + ", hasMore: " + hasMore);

        // Articles whose stored data will be purged; any article that is received again is taken
        // out so its data survives.
        HashMap<Long, ArticleBaseInfo> removedArticles = new HashMap<>();

        if (!isQueryMore()) {
            // A refresh replaces the list when it is a full reload or the reply reports has_more.
            // An incremental reply without more keeps the old items and the old _hasMore.
            if (_startT == 0 || kFlagHasMore == hasMore) {
                for (ArticleBaseInfo articleBaseInfo : _items)
                    removedArticles.put(articleBaseInfo._id, articleBaseInfo);
                _items.clear();
                // Records the account list version this reload matches, so the next refresh can be
                // incremental.
                _subscribeAccountUpdateT = AppInstances.getSubscribedAccountManager().getUpdateTime();
                _hasMore = hasMore;
            }
        } else {
            _hasMore = hasMore;
        }

        JSONArray jsonArray = jsonFormatData.optJSONArray("list");
        if (jsonArray != null && jsonArray.length() > 0) {
            LogEx.i("list.length(): " + jsonArray.length());

            // 最新的在前面
            ArrayList<ArticleBaseInfo> articleBaseInfoList = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                if (obj != null) {
                    ArticleBaseInfo info = parseItem(obj);
                    // Articles already in _items are skipped so a refresh overlapping the newest
                    // stored time adds no duplicates.
                    if (info != null && !hasItemWithArticleId(info._id)) {
                        articleBaseInfoList.add(info);
                        removedArticles.remove(info._id);
                    }
                }
            }
            if (isQueryMore()) {
                _items.addAll(articleBaseInfoList);
            } else {
                // New articles go in front. For example, 190 kept plus 20 new gives 210, so the 10
                // oldest are cut and purged. Pages from queryMore are appended without this cut,
                // and saveCache writes only the first 200.
                _items.addAll(0, articleBaseInfoList);

                // 直接删除尾部的信息
                while (_items.size() > kMaxCacheSize) {
                    ArticleBaseInfo info = _items.remove(_items.size() - 1);
                    removedArticles.put(info._id, info);
                }
            }
        }

        saveCache();

        notifyListUpdate();

        // The purge runs after the cache file no longer lists these articles.
        if (!removedArticles.isEmpty()) {
            SubscribedArticleCacheManager.removeArticlesCacheData(removedArticles.values());
        }
    }

    private void saveCache() {
        JSONObject jsonFormatData = new JSONObject();
        try {
            jsonFormatData.put(kKeyHasMore, _hasMore);
            jsonFormatData.put(kKeySubscribeAccountUpdateT, _subscribeAccountUpdateT);

            JSONArray arr = new JSONArray();
            for (int i = 0; i < _items.size() && i < kMaxCacheSize; i++) {
                ArticleBaseInfo item = _items.get(i);
                arr.put(item.serializeTo());
            }

            jsonFormatData.put("list", arr);

            FileEx.saveToFile(jsonFormatData, new File(getCachePath()), "GBK");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clear() {
        super.clear();

        _subscribeAccountUpdateT = 0;
        saveCache();

        // Besides the list, clearing wipes the stored article bodies and resets the cache manager,
        // so no orphaned article data remains.
        SimpleTable.removeAll("subscribe_article_cache");
        SubscribedArticleCacheManager subscribedArticleCacheManager = AppInstances.getSubscribedArticleCacheManager();
        subscribedArticleCacheManager.resetCacheState();
    }

    /**
     * Keeps feed order and returns a new list holding only the articles whose account is in the
     * group.
     */
    public ArrayList<ArticleBaseInfo> getArticlesByGroup(SubscribeGroup group) {
        ArrayList<ArticleBaseInfo> arr = new ArrayList<>();
        for (ArticleBaseInfo article : _items) {
            if (group.hasPubAccountWithId(article._pubAccountID))
                arr.add(article);
        }
        return arr;
    }
}
