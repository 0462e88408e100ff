/*
 * Keeps an up state and an up count for each item, keyed by a long id, and notifies list observers
 * when entries are added. Position-based access has no data behind it: itemAt returns null for
 * every index, so callers look entries up by id.
 */
package cn.galbelor.wread.background.discovery.recommend;

import cn.cydevex.data.list.BaseList;

import java.util.HashMap;
import java.util.Map;

public class UpListManager extends BaseList<Long> {

    private HashMap<Long, UpStateUnit> mList = new HashMap<>();

    @Override
    public int itemCount() {
        return mList.size();
    }

    @Override
    public Long itemAt(int index) {
        return null;
    }

    /**
     * An existing entry with the same id is replaced.
     */
    public void add(long rid, boolean upped, int upCount) {
        UpStateUnit unit = new UpStateUnit();
        unit.beUpped = upped;
        unit.upCount = upCount;
        mList.put(rid, unit);
        notifyListUpdate();
    }

    public void addAll(Map<Long, UpStateUnit> list) {
        mList.putAll(list);
        notifyListUpdate();
    }

    public boolean getUpStateBy(long rid) {
        UpStateUnit unit = mList.get(rid);
        return unit != null && unit.beUpped;
    }

    public int getUpCountBy(long rid) {
        UpStateUnit unit = mList.get(rid);
        return unit == null ? 0 : unit.upCount;
    }

    /**
     * Unlike add and addAll, clearing sends no update notification.
     */
    public void clear() {
        mList.clear();
    }

    public class UpStateUnit {
        boolean beUpped;
        int upCount;
    }
}
