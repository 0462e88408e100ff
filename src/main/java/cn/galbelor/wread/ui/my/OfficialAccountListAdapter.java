/*
 * Feeds a list widget with one OfficialAccountListItem row per entry of a BaseList of official
 * accounts. The constructor subscribes the adapter to skin-mode changes and to follow-list
 * updates, and clear() cancels both subscriptions and clears every row it made, so it must be
 * called once the adapter is dropped. Skin changes are pushed straight into the kept rows, while a
 * follow-list update makes the host list re-bind its visible rows through getView.
 */
package cn.galbelor.wread.ui.my;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.BaseList;
import cn.galbelor.wread.background.data.OfficialAccountBaseInfo;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.ui.view.OfficialAccountListItem;

import java.util.ArrayList;

public class OfficialAccountListAdapter extends BaseAdapter implements Clearable,
        AppAttriManager.OnChangeSkinModeListener,
        BaseList.OnListUpdateListener {
    private Context _context;
    private BaseList<? extends OfficialAccountBaseInfo> _list;
    private boolean _showFollow;
    private String _eventId;
    /**
     * Every row view made by getView is kept here, so skin changes and clear() also reach rows the
     * list is holding for reuse; it only grows until clear() empties it.
     */
    private ArrayList<OfficialAccountListItem> _views = new ArrayList<>();

    public OfficialAccountListAdapter(
            Context context,
            BaseList<? extends OfficialAccountBaseInfo> list,
            boolean showFollow,
            String eventId) {
        _context = context;
        _list = list;
        _showFollow = showFollow;
        _eventId = eventId;
        AppInstances.getAppAttriManager().registerOnChangeSkinModeListener(this);
        AppInstances.getFollowListManager().registerOnListUpdateListener(this);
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
        // Every row reports id 0, so the list cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OfficialAccountListItem view;
        if (null != convertView) {
            // The cast assumes the list only hands back views this adapter created.
            view = (OfficialAccountListItem)convertView;
        }
        else {
            view = new OfficialAccountListItem(_context, _eventId);
            _views.add(view);
        }
        // Reused views are bound again each time, so a row always shows the item now at its
        // position, with the follow control as set in the constructor.
        view.setData(_list.itemAt(position), _showFollow);
        return view;
    }

    @Override
    public void clear() {
        for (OfficialAccountListItem view : _views) {
            view.clear();
        }
        _views.clear();
        AppInstances.getAppAttriManager().unregisterOnChangeSkinModeListener(this);
        AppInstances.getFollowListManager().unregisterOnListUpdateListener(this);
    }

    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType mode) {
        for (OfficialAccountListItem view : _views) {
            view.setSkinMode();
        }
    }

    @Override
    public void onListUpdate() {
        notifyDataSetChanged();
    }
}
