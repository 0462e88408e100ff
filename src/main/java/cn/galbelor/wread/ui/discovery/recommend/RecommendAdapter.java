/*
 * Flattens the shared RecommendInfoList into one list of rows. Each day gets a date header, then
 * one row per recommended account, then a "more" row when that day is flagged. getIndexUnitBy maps
 * a flat position back to its day and to the row's place within that day. getItemViewType and
 * getView use that mapping to pick and bind an RPubAccountTime, RPubAccountItemHolder or
 * RPubAccountMore. The adapter listens for skin and up-state changes and redraws on both. clear
 * must be called to drop those listeners and release the account rows.
 */
package cn.galbelor.wread.ui.discovery.recommend;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.data.recommend.RecommendInfo;
import cn.galbelor.wread.background.discovery.recommend.RecommendInfoList;
import cn.galbelor.wread.background.discovery.recommend.RecommendUpManager;
import cn.galbelor.wread.background.manager.AppAttriManager;

import java.util.HashSet;

public class RecommendAdapter extends BaseAdapter implements Clearable, AppAttriManager.OnChangeSkinModeListener,
			RecommendUpManager.OnUpStateUpdateListener{

	/**
	 * These are the row types. getViewTypeCount returns three so the list recycles each row only
	 * into rows of the same type.
	 */
	private static final int TYPE_TIME = 0;
	private static final int TYPE_CONTENT = 1;
	private static final int TYPE_MORE = 2;
	
	private Context mCtx;
	private HashSet<Clearable> mClearableItems = new HashSet<Clearable>();
	
	private RecommendInfoList mList;
	
	public RecommendAdapter(Context ctx) {
		mCtx = ctx;
		mList = RecommendInfoList.getInstance();
		
		AppInstances.getAppAttriManager().registerOnChangeSkinModeListener(this);
		AppInstances.getRecommendUpManager().registerOnUpStateUpdateListener(this);
	}
	
	@Override
	public int getCount() {
		int count = 0;
		// Each day counts one header, one more row if flagged, and one row per account. An empty
		// list gives 0.
		for (int i = 0; i < mList.itemCount(); i++) {
			RecommendInfo info = mList.itemAt(i);
			// time
			count++;
			// more
			if (info.more) {
				count++;
			}
			count += info.pubAccountInfos.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Any row that is neither the first row nor the flagged last row of its day is a content
		// row.
		int type = 1;
		
		IndexUnit unit = getIndexUnitBy(position);
		RecommendInfo info = mList.itemAt(unit.unitIndex);
		
		if (unit.unitInnerIndex == 0) {
			// time
			type = TYPE_TIME;
		} else if (unit.unitInnerIndex + 1 == unit.unitTotal && info.more) {
			type = TYPE_MORE;
		} 
		
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IndexUnit unit = getIndexUnitBy(position);
		
		RecommendInfo info = mList.itemAt(unit.unitIndex);
		
		if (convertView == null) {
			if (getItemViewType(position) == TYPE_TIME) {
				RPubAccountTime timeItem = new RPubAccountTime(mCtx);
				timeItem.setData(info.time);
				convertView = timeItem;
			} else if (TYPE_MORE == getItemViewType(position)) {
				RPubAccountMore moreItem = new RPubAccountMore(mCtx);
				moreItem.setData(info.time);
				convertView = moreItem;
			} else if (TYPE_CONTENT == getItemViewType(position)) {
				RPubAccountItemHolder holder = new RPubAccountItemHolder(mCtx, PubAccountFrom.kRecommend);
				// Inner index 0 is the header, so account rows are offset by one.
				holder.setData(info.pubAccountInfos.get(unit.unitInnerIndex - 1), false);
				convertView = holder.getItemView();
				mClearableItems.add(holder);
			}
			
		} else {
			if (getItemViewType(position) == TYPE_TIME) {
				RPubAccountTime timeItem = (RPubAccountTime) convertView;
				timeItem.setData(info.time);
			} else if (TYPE_MORE == getItemViewType(position)) {
				RPubAccountMore moreItem = (RPubAccountMore) convertView;
				moreItem.setData(info.time);
			} else if (TYPE_CONTENT == getItemViewType(position)) {
				// Content rows get their holder back through the view tag.
				RPubAccountItemHolder item = (RPubAccountItemHolder) convertView.getTag();
				item.setData(info.pubAccountInfos.get(unit.unitInnerIndex - 1), false);
			}
		}
		
		return convertView;
	}

	@Override
	public void clear() {
		AppInstances.getAppAttriManager().unregisterOnChangeSkinModeListener(this);
		AppInstances.getRecommendUpManager().unregisterOnUpStateUpdateListener(this);
		
		for (Clearable clearable : mClearableItems) {
			clearable.clear();
		}
		
		mClearableItems.clear();		
	}

	@Override
	public void changeSkinModeTo(AppAttriManager.SkinModeType mode) {
		notifyDataSetChanged();
	}

	@Override
	public void onUpStateUpdate() {
		notifyDataSetChanged();
	}
	
	/**
	 * Worked example: day 0 has 2 accounts and more, and day 1 has 3 accounts. Day 0 ends at
	 * position 3 (header 0, accounts 1-2, more 3). For position 5, day 0's end of 3 is passed, so
	 * beginPosition becomes 3. Day 1 ends at 7, so unitIndex is 1, unitTotal is 4 and
	 * unitInnerIndex is 5 - 3 - 1 = 1, the first account.
	 */
	private IndexUnit getIndexUnitBy(int position) {
		IndexUnit uIndex = new IndexUnit();
		// Starting at -1 makes beginPosition + 1 the header position of the day that is found.
		int beginPosition = -1;
		int endPosition = -1;
		for (int i = 0; i < mList.itemCount(); i++) {
			RecommendInfo info = mList.itemAt(i);
			endPosition++;
			if (info.more) {
				endPosition++;
			}
			endPosition += info.pubAccountInfos.size();
			
			if (position <= endPosition) {
				uIndex.unitIndex = i;
				break;
			} else {
				beginPosition = endPosition;
			}
		}
		
		uIndex.unitTotal = 1;
		RecommendInfo currentInfo = mList.itemAt(uIndex.unitIndex);
		uIndex.unitTotal = uIndex.unitTotal + currentInfo.pubAccountInfos.size();
		if (currentInfo.more) {
			uIndex.unitTotal++;
		}
		uIndex.unitInnerIndex = position - beginPosition - 1;
		return uIndex;
	}
	
	/**
	 * unitIndex is the day and unitTotal is that day's row count. unitInnerIndex is the row within
	 * the day, counting from the header at 0.
	 */
	class IndexUnit {
		public int unitIndex;
		public int unitInnerIndex;
		public int unitTotal;
	}
}
