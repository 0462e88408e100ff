/*
 * Turns a list of recommended public accounts into rows. Each row is built and rebound by an
 * RPubAccountItemHolder whose source is fixed for the whole adapter.
 */
package cn.galbelor.wread.ui.discovery.recommend;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.ui.BaseListAdapter;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.data.recommend.RecommendPubAccountInfo;

public class RPubAccountAdapter extends BaseListAdapter<RecommendPubAccountInfo> {

	private PubAccountFrom mFrom;
	
	public RPubAccountAdapter(Context context,
			BaseList<RecommendPubAccountInfo> list, PubAccountFrom from) {
		super(context, list);
		mFrom = from;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RPubAccountItemHolder holder;
		
		// New holders are tracked in mClearableItems. Recycled rows get their holder back from the
		// view tag, which the holder sets on itself.
		if (convertView == null) {
			holder = new RPubAccountItemHolder(mContext, mFrom);
			mClearableItems.add(holder);
		} else {
			holder = (RPubAccountItemHolder) convertView.getTag();
		}
		
		// Only the final row is flagged as last, which swaps its divider for a bottom line.
		holder.setData(mList.itemAt(position), position + 1 == mList.itemCount());
		return holder.getItemView();
	}
}
