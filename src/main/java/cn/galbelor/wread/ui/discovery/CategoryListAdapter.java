/*
 * Adapts a list of category entries to list rows, one CategoryListItem per created view. It
 * registers for skin-mode changes on construction and records every row it creates, so a skin
 * change can restyle each row and clear can release them and unregister.
 */
package cn.galbelor.wread.ui.discovery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.BaseList;
import cn.galbelor.wread.background.data.CategoryBaseInfo;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.ui.view.CategoryListItem;

import java.util.ArrayList;

public class CategoryListAdapter extends BaseAdapter implements Clearable,AppAttriManager.OnChangeSkinModeListener{
    private Context _context;
    private BaseList<? extends CategoryBaseInfo> _list;

    public CategoryListAdapter(Context context,BaseList<? extends CategoryBaseInfo> list){
        _context = context;
        _list = list;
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
        // Returns 0 for every position, so row IDs do not identify items.
        return 0;
    }

    private ArrayList<CategoryListItem> _views = new ArrayList<CategoryListItem>();
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryListItem view = null;
        // Recycled views are cast to CategoryListItem and are already in _views, so only new rows
        // are added; the list grows to the number of rows ever created.
        if(convertView != null){
            view = (CategoryListItem) convertView;
        } else {
            view = new CategoryListItem(_context);
            _views.add(view);
        }
        view.setAlbum(_list.itemAt(position));
        return view;
    }

    @Override
    public void clear() {
        for(CategoryListItem view : _views){
            view.clear();
        }
        _views.clear();
        AppInstances.getAppAttriManager().unregisterOnChangeSkinModeListener(this);
    }

    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType mode) {
        for(CategoryListItem view : _views){
            view.setSkinMode();
        }
    }
}
