/*
 * Keeps official account entries in insertion order behind the BaseList interface, so adapters can
 * read them by count and index.
 */
package cn.galbelor.wread.ui.my.officialaccountimport;

import cn.cydevex.data.list.BaseList;
import cn.galbelor.wread.background.data.OfficialAccountBaseInfo;

import java.util.ArrayList;

public class OfficialAccountList extends BaseList<OfficialAccountBaseInfo> {
	private ArrayList<OfficialAccountBaseInfo> _list = new ArrayList<OfficialAccountBaseInfo>();

	@Override
	public int itemCount() {
		return _list.size();
	}

	@Override
	public OfficialAccountBaseInfo itemAt(int index) {
		return _list.get(index);
	}

	/**
	 * Only appends; it sends no update notice itself.
	 */
	public void add(OfficialAccountBaseInfo info) {
		_list.add(info);
	}
}
