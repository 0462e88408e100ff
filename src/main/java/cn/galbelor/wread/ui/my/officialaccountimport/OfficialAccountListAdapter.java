/*
 * Adapts any BaseList of official account entries to a ListView, building
 * OfficialAccountImportListItem rows. The constructor registers the adapter for skin-mode changes
 * and subscription-list updates. clear undoes both registrations and releases every row it
 * created, so it must be called when the list is torn down.
 */
package cn.galbelor.wread.ui.my.officialaccountimport;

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

public class OfficialAccountListAdapter extends BaseAdapter implements Clearable, AppAttriManager.OnChangeSkinModeListener, BaseList.OnListUpdateListener {
	private BaseList<? extends OfficialAccountBaseInfo> _list;
	private Context					_context;
	/**
	 * Every row this adapter has created, kept so that skin changes and clear reach rows that are
	 * off screen too.
	 */
	private ArrayList<OfficialAccountImportListItem> _views = new ArrayList<OfficialAccountImportListItem>();

	public OfficialAccountListAdapter(Context context, BaseList<? extends OfficialAccountBaseInfo> list) {
		this._context = context;
		this._list = list;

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
		// Ids are not distinct; every position reports 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        OfficialAccountImportListItem albumListItem;
		if (convertView != null) {
            // Assumes the ListView only hands back rows this adapter created; those are already in
            // _views.
            albumListItem = (OfficialAccountImportListItem) convertView;
		} else {
            albumListItem = new OfficialAccountImportListItem(_context);
			_views.add(albumListItem);
		}

        // Example: with 5 items, position 4 gives 4 + 1 == 5, so only the final row shows its
        // last-row divider.
        boolean isLast = (position + 1 == _list.itemCount());
        albumListItem.setData(_list.itemAt(position), isLast);

        return albumListItem;
	}

	@Override
	public void clear() {
        for (OfficialAccountImportListItem item : _views) {
			item.clear();
		}

		// Emptied after clearing, so a later getView starts tracking new rows from scratch.
		_views.clear();
		AppInstances.getAppAttriManager().unregisterOnChangeSkinModeListener(this);

        AppInstances.getSubscribedAccountManager().unregisterOnListUpdateListener(this);
    }

	@Override
	public void changeSkinModeTo(AppAttriManager.SkinModeType mode) {
        for (OfficialAccountImportListItem item : _views) {
			item.setSkinMode();
		}
	}

	@Override
	public void onListUpdate() {
		// Triggered by the subscription manager rather than by _list.
		notifyDataSetChanged();
	}
}
