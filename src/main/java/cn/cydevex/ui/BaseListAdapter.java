/*
 * Backs a list view with a BaseList, reading the count and items from the list on each call.
 * Subclasses register the item views they create in mClearableItems; clear() clears them all and
 * empties the set.
 */
package cn.cydevex.ui;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.HashSet;
import java.util.Set;

import cn.cydevex.data.list.BaseList;

/**
 * Adapter over a BaseList. Subclasses add the item views they create to mClearableItems, and
 * clear() clears them all.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter implements Clearable {

    protected Context mContext;
    protected BaseList<? extends T> mList;
    protected Set<Clearable> mClearableItems = new HashSet<Clearable>();

    public BaseListAdapter(Context context, BaseList<? extends T> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.itemCount();
    }

    @Override
    public T getItem(int position) {
        return mList.itemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change whenever items shift.
        return position;
    }

    @Override
    public void clear() {
        for (Clearable item : mClearableItems) {
            item.clear();
        }
        // Emptying the set makes a second clear() a no-op until new items are added.
        mClearableItems.clear();
    }
}
