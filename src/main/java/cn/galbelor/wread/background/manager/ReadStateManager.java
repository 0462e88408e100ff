/*
 * Tracks which articles have been read, when, and how far down each was scrolled, keyed by article
 * id. Both maps are loaded at construction from a GBK-encoded JSON file in the data directory.
 * When the file yields no read dates, they fall back to an older preferences entry. Each change
 * rewrites the whole file, first pruning older records once the count reaches the cap, and then
 * tells every registered listener. Queries are answered from memory only.
 */
package cn.galbelor.wread.background.manager;

import android.content.SharedPreferences;

import cn.cydevex.util.LogEx;
import cn.cydevex.util.TimeUtil;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppInstances;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理已读标志
 */
public class ReadStateManager {
    /**
     * 缓存数据示例
     * {dates:[{i:100, d:100000}, {i:200, d:100000}...], positions: [{i:100, p:1000}, {i:200, p:100}, ...]}
     */

    private static final String kKeyReadDates = "dates";
    private static final String kKeyReadPositions = "positions";
    private static final String kCacheFileName = "ReadStateManager.dat";
    /**
     * Once this many read dates are held, a save prunes the older records.
     */
    private static final int kMaxCacheCount = 1000;
    /**
     * Key of the older JSON array format in the common preferences, read only by
     * loadFromPreferences.
     */
    private static final String kPrefKeyReadFlag = "readFlagKey";

    /**
     * Maps id to last read time in milliseconds; having an entry here is what makes an article
     * count as read.
     */
    private HashMap<Long, Long> mReadDates = new HashMap<>();
    /**
     * Maps id to scrollY; only positive positions are stored by the add methods.
     */
    private HashMap<Long, Integer> mReadPositions = new HashMap<>();

    /**
     * A HashSet, so registering the same listener twice still notifies it once.
     */
    private HashSet<ReadStateChangedListener> mListeners = new HashSet<ReadStateChangedListener>();

    public ReadStateManager() {
        loadCache();
        // Preferences are a fallback only; a file that yields any dates takes precedence.
        if (mReadDates.isEmpty()) {
            loadFromPreferences();
        }
    }

    private void loadCache() {
        String cacheFilePath = getCachePath();
        File file = new File(cacheFilePath);
        JSONObject object = FileEx.loadFromFile(file, "GBK");
        // A null result leaves both maps empty.
        if (object != null) {
            JSONArray dates = object.optJSONArray(kKeyReadDates);
            if (dates != null) {
                for (int i = 0; i < dates.length(); i++) {
                    JSONObject obj = dates.optJSONObject(i);
                    if (obj != null) {
                        // Missing fields read as 0.
                        long id = obj.optLong("i");
                        long date = obj.optLong("d");
                        mReadDates.put(id, date);
                    }
                }

                JSONArray positions = object.optJSONArray(kKeyReadPositions);
                if (positions != null) {
                    for (int i = 0; i < positions.length(); i++) {
                        JSONObject obj = positions.optJSONObject(i);
                        if (obj != null) {
                            long id = obj.optLong("i");
                            int pos = obj.optInt("p");
                            mReadPositions.put(id, pos);
                        }
                    }
                }
            }
        }
    }

    private void saveCache() {
        // Pruning runs first so the written file matches the trimmed maps.
        clearExpireRecords();
        try {
            JSONObject object = new JSONObject();

            JSONArray dates = new JSONArray();
            // HashMap iteration order, so the order of entries in the file is arbitrary.
            Iterator<Map.Entry<Long, Long>> dateIterator = mReadDates.entrySet().iterator();
            while (dateIterator.hasNext()) {
                JSONObject temp = new JSONObject();
                Map.Entry<Long, Long> entry = dateIterator.next();
                temp.put("i", entry.getKey());
                temp.put("d", entry.getValue());
                dates.put(temp);
            }
            object.put(kKeyReadDates, dates);

            JSONArray positions = new JSONArray();
            Iterator<Map.Entry<Long, Integer>> posIterator = mReadPositions.entrySet().iterator();
            while (posIterator.hasNext()) {
                JSONObject temp = new JSONObject();
                Map.Entry<Long, Integer> entry = posIterator.next();
                temp.put("i", entry.getKey());
                temp.put("p", entry.getValue());
                positions.put(temp);
            }
            object.put(kKeyReadPositions, positions);

            File file = new File(getCachePath());
            // Written in GBK to match the encoding loadCache reads.
            FileEx.saveToFile(object, file, "GBK");
        } catch (JSONException e) {
            // A JSON error skips the write and leaves the previous file in place.
            e.printStackTrace();
        }
    }

    private void clearExpireRecords() {
        if (mReadDates.size() >= kMaxCacheCount) {
            // min starts at now and max at 0, so every stored time can move them.
            long min = System.currentTimeMillis();
            long max = 0;
            Iterator<Long> iterator = mReadDates.values().iterator();
            while (iterator.hasNext()) {
                long secs = iterator.next();
                min = Math.min(min, secs);
                max = Math.max(max, secs);
            }

            // 取一个中间值作为时间界限，小于该值则直接删除
            long expireDate = (min + max) / 2;
            LogEx.i("min date: " + TimeUtil.getDateTimeStr(min));
            LogEx.i("max date: " + TimeUtil.getDateTimeStr(max));
            LogEx.i("expire date: " + TimeUtil.getDateTimeStr(expireDate));

            // IDs are collected first and removed afterwards, because removing from the map inside
            // the entry loop would break the iterator.
            ArrayList<Long> expireIds = new ArrayList<>();
            Iterator<Map.Entry<Long, Long>> iterator1 = mReadDates.entrySet().iterator();
            while (iterator1.hasNext()) {
                Map.Entry<Long, Long> entry = iterator1.next();
                // Strictly less, so an entry equal to the cutoff stays. With times 1000, 1500 and
                // 3000 the cutoff is 2000, and two of the three go; the split is by time span, not
                // by count.
                if (entry.getValue() < expireDate) {
                    expireIds.add(entry.getKey());
                }
            }

            LogEx.i("expireIds: " + expireIds.size());
            Iterator<Long> iterator2 = expireIds.iterator();
            while (iterator2.hasNext()) {
                Long id = iterator2.next();
                mReadDates.remove(id);
                // The position goes with the date, so no position outlives its read record.
                mReadPositions.remove(id);
            }
        }
    }

    private String getCachePath() {
        return AppInstances.getPathManager().dataDir() + kCacheFileName;
    }

    private void loadFromPreferences() {
        SharedPreferences sp = AppInstances.getCommonPreference();
        String temp = sp.getString(kPrefKeyReadFlag, null);
        if (temp != null) {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(temp);
            } catch (JSONException e) {
                // An unparseable string is ignored and the maps stay empty.
                return;
            }

            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject o = jsonArray.optJSONObject(i);
                if (o != null) {
                    // The id is read with optLong so values beyond the int range are kept.
                    long id = o.optLong("id");
                    int scrollY = o.optInt("position");
                    // The old format stores no time, so migrated entries get the current time.
                    mReadDates.put(id, System.currentTimeMillis());
                    if (scrollY > 0) {
                        mReadPositions.put(id, scrollY);
                    }
                }
            }
        }
    }

    /**
     * 记录已阅读文章id以及阅读位置，并保存到磁盘
     * @param id 文章id
     * @param readY 阅读到的位置
     */
    public void addReadPosition(long id, int readY) {
        // Reading an article again refreshes its time, which keeps it clear of pruning.
        mReadDates.put(id, System.currentTimeMillis());
        if (readY > 0) {
            mReadPositions.put(id, readY);
        } else {
            // A zero or negative position clears any position saved earlier.
            mReadPositions.remove(id);
        }

        // The disk write happens on the calling thread before listeners are told.
        saveCache();
        notifyDataChanged();
    }

    /**
     * 将外部传入的文章id标记为已读
     */
    public void addReadIds(Collection<Long> ids) {
        // One timestamp for the whole batch; stored positions are left untouched.
        Long curMills = System.currentTimeMillis();
        for (Long id : ids) {
            mReadDates.put(id, curMills);
        }

        saveCache();
        notifyDataChanged();
    }

    /**
     * 根据文章id查询阅读的位置(scrollY)
     */
    public int getPositionByID(long id) {
        Integer pos = mReadPositions.get(id);
        // Unknown ids give 0, the top of the article.
        return (pos == null ? 0 : pos);
    }

    private void notifyDataChanged() {
        Iterator<ReadStateChangedListener> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onReadStateChanged();
        }
    }

    public boolean containID(long id) {
        // Read status depends on the dates map only.
        return mReadDates.containsKey(id);
    }

    public void registerReadStateChangedListener(ReadStateChangedListener l) {
        mListeners.add(l);
    }

    public void unregisterReadStateChangedListener(ReadStateChangedListener l) {
        mListeners.remove(l);
    }

    public interface ReadStateChangedListener {
        void onReadStateChanged();
    }
}
