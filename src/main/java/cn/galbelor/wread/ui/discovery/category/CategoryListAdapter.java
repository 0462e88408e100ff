/*
 * Binds a list of category records to reusable CategoryListItem rows and keeps track of every row
 * it creates. Tracking them lets a skin-mode change repaint all rows, and lets clear() release
 * their pictures. The constructor registers the adapter as a skin-mode listener, and clear()
 * removes it again, so clear() must run once the list is discarded.
 */
package cn.galbelor.wread.ui.discovery.category;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.CategoryBaseInfo;
import cn.galbelor.wread.background.manager.AppAttriManager;

import java.util.ArrayList;

/**
 * 分类列表
 */
public class CategoryListAdapter extends BaseAdapter implements Clearable, AppAttriManager.OnChangeSkinModeListener {

    /**
     * Every row this adapter has inflated, in creation order; recycled rows are never added twice
     * because only newly built rows go in.
     */
    private ArrayList<CategoryListItem> _views = new ArrayList<>();

    private Context _context;

    /**
     * Backing data; count and items are read straight from it on each call, so changes to the list
     * show after notifyDataSetChanged.
     */
    private BaseList<? extends CategoryBaseInfo> _list;

    public CategoryListAdapter(Context context, BaseList<? extends CategoryBaseInfo> list) {
        _context = context;
        _list = list;

        // Pairs with the unregister call in clear(); without clear() the manager keeps calling
        // back into this adapter.
        AppInstances.getAppAttriManager().registerOnChangeSkinModeListener(this);
    }

    @Override
    public int getCount() {
        return _list.itemCount();
    }

    @Override
    public Object getItem(int position) {
        return _list.itemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0; clicks find their category through the row's tag
        // instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryListItem view;

        if (null != convertView) {
            // The cast holds because this adapter only ever hands out CategoryListItem rows for
            // recycling.
            view = (CategoryListItem) convertView;
        }
        else {
            view = new CategoryListItem(_context);
            _views.add(view);
        }

        // Each reuse rebinds the row, overwriting cover and name from the previous position.
        view.setAlbum(_list.itemAt(position));

        return view;
    }

    @Override
    public void clear() {
        for (CategoryListItem view : _views) {
            view.clear();
        }
        // Emptying the list after clearing each row means a later skin change touches no released
        // rows.
        _views.clear();

        AppInstances.getAppAttriManager().unregisterOnChangeSkinModeListener(this);
    }

    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType mode) {

        // Repaints created rows in place; they read the current mode from the manager rather than
        // from the mode argument.
        for (CategoryListItem view : _views) {
            view.setSkinMode();
        }

    }
}
