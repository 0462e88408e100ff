/*
 * BaseAdapter that shows a BaseList of accounts as OfficialAccountListItem rows. On creation it
 * registers itself for skin-mode changes and for subscribed-account list updates. A skin change
 * restyles every row it has built, and a subscription update calls notifyDataSetChanged so rows
 * rebind and refresh their follow buttons. Both listeners stay registered until clear, which also
 * releases the rows' pictures.
 */
package cn.galbelor.wread.ui.discovery.account;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.OfficialAccountBaseInfo;
import cn.galbelor.wread.background.manager.AppAttriManager;

import java.util.ArrayList;

/**
 *   关注/专题 列表适配器
 */
public class OfficialAccountListAdapter extends BaseAdapter implements Clearable, AppAttriManager.OnChangeSkinModeListener, BaseList.OnListUpdateListener {

    private Context _context;
    private BaseList<? extends OfficialAccountBaseInfo> _list;
    private boolean _showFollow;
    private String _eventId;

    public OfficialAccountListAdapter(Context context, BaseList<? extends OfficialAccountBaseInfo> list, boolean showFollow, String eventId) {
        _context = context;
        _list = list;
        _showFollow = showFollow;
        _eventId = eventId;
        AppInstances.getAppAttriManager().registerOnChangeSkinModeListener(this);
        AppInstances.getSubscribedAccountManager().registerOnListUpdateListener(this);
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OfficialAccountListItem view;
        // A recycled view is cast directly to OfficialAccountListItem; only newly built rows are
        // added to _views.
        if (null != convertView) {
            view = (OfficialAccountListItem) convertView;
        } else {
            view = new OfficialAccountListItem(_context, _eventId);
            _views.add(view);
        }

        // The last flag is true only for the final position, e.g. position 9 in a list of 10
        // items, and it shows that row's bottom divider.
        view.setData(_list.itemAt(position), _showFollow, (position + 1) == _list.itemCount());
        return view;
    }

    /**
     * Every row this adapter has created, kept so skin changes and clear also reach rows that are
     * not currently on screen.
     */
    private ArrayList<OfficialAccountListItem> _views = new ArrayList<OfficialAccountListItem>();

    @Override
    public void clear() {
        for (OfficialAccountListItem item : _views) {
            item.clear();
        }
        _views.clear();
        AppInstances.getAppAttriManager().unregisterOnChangeSkinModeListener(this);
        AppInstances.getSubscribedAccountManager().unregisterOnListUpdateListener(this);
    }

    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType mode) {
        for (OfficialAccountListItem item : _views) {
            item.setSkinMode();
        }
    }

    @Override
    public void onListUpdate() {
        // Called when the subscribed-account manager's list changes, not _list, so follow states
        // are rebound after subscribing or unsubscribing anywhere.
        notifyDataSetChanged();
    }
}
