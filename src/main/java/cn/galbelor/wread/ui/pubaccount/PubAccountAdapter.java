/*
 * Builds list rows for public-account lists and picks one of four row classes by the Type given at
 * construction. Each getView call either creates a new row or rebinds the recycled convertView
 * with first/last flags, plus a 1-based rank for rank lists, and then records the row in
 * mClearableItems. The constructor subscribes to skin-mode changes and subscribed-account list
 * updates, and both redraw the whole list. clear() must be called to remove those two
 * subscriptions.
 */
package cn.galbelor.wread.ui.pubaccount;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.discovery.rank.RankPubAccountInfo;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.ui.pubaccount.item.PubAccountBaseItem;
import cn.galbelor.wread.ui.pubaccount.item.PubAccountCommonItem;
import cn.galbelor.wread.ui.pubaccount.item.PubAccountGuideListItem;
import cn.galbelor.wread.ui.pubaccount.item.PubAccountRankItem;
import cn.galbelor.wread.ui.pubaccount.item.PubAccountToRecommendItem;

public class PubAccountAdapter extends BaseListAdapter<PubAccountBaseInfo> implements Clearable,
        AppAttriManager.OnChangeSkinModeListener,
        BaseList.OnListUpdateListener
{
    /**
     * mType is fixed for the adapter's lifetime, so a recycled convertView is always of the same
     * row class, which is what makes the casts in getView hold.
     */
    public enum Type {
        kCommon,
        kGuide,
        kRecommend,
        kRank,
    }

    private PubAccountFrom mFrom;
    /**
     * Used only by rank rows, and read only when a new row is created, so it should be set before
     * the list is first drawn.
     */
    private String mRankType;

    private Type mType;

    public PubAccountAdapter(Context context, BaseList<? extends PubAccountBaseInfo> list, PubAccountFrom from, Type type) {
        super(context, list);

        mFrom = from;
        mType = type;
        AppInstances.getAppAttriManager().registerOnChangeSkinModeListener(this);
        AppInstances.getSubscribedAccountManager().registerOnListUpdateListener(this);
    }

    public void setRankType(String rankType) {
        mRankType = rankType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PubAccountBaseItem itemView = null;
        PubAccountBaseInfo item = mList.itemAt(position);
        // For example, with 5 items position 4 gives islast true and position 0 gives isFirst
        // true.
        boolean islast = position + 1 == mList.itemCount();
        boolean isFirst = position == 0;

        if (Type.kGuide == mType) {
            if (null == convertView) {
                itemView = (new PubAccountGuideListItem(mContext)).setDataAndSkinMode(item, islast, isFirst);
            }
            else {
                itemView = ((PubAccountGuideListItem) convertView).setDataAndSkinMode(item, islast, isFirst);
            }
        }
        else if (Type.kRecommend == mType) {
            if (null == convertView) {
                itemView = (new PubAccountToRecommendItem(mContext, mFrom)).setDataAndSkinMode(item, islast);
            }
            else {
                itemView = ((PubAccountToRecommendItem) convertView).setDataAndSkinMode(item, islast);
            }
        }
        else if (Type.kCommon == mType) {
            if (null == convertView) {
                itemView = (new PubAccountCommonItem(mContext, mFrom)).setDataAndSkinMode(item, islast);
            }
            else {
                itemView = ((PubAccountCommonItem) convertView).setDataAndSkinMode(item, islast);
            }
        }
        else if (Type.kRank == mType) {
            // A kRank adapter requires every list element to be a RankPubAccountInfo, otherwise
            // this cast throws ClassCastException.
            RankPubAccountInfo pubAccountInfo = (RankPubAccountInfo) item;
            // Ranks are 1-based: position 0 shows rank 1 and position 9 shows rank 10.
            int rank = 1 + position;
            if (null == convertView) {
                // Recycled rank rows keep the rank type they were created with and ignore a later
                // setRankType.
                itemView = (new PubAccountRankItem(mContext, mRankType, mFrom)).setDataAndSkinMode(pubAccountInfo, rank, islast);
            }
            else {
                itemView = ((PubAccountRankItem) convertView).setDataAndSkinMode(pubAccountInfo, rank, islast);
            }
        }

        // The row is recorded so the adapter's clearing can reach it.
        mClearableItems.add(itemView);
        return itemView;
    }

    @Override
    public void clear() {
        super.clear();
        // Removes the two listeners added in the constructor; without this the managers keep a
        // reference to the adapter and keep redrawing it.
        AppInstances.getAppAttriManager().unregisterOnChangeSkinModeListener(this);
        AppInstances.getSubscribedAccountManager().unregisterOnListUpdateListener(this);
    }

    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType skinModeType) {
        notifyDataSetChanged();
    }

    @Override
    public void onListUpdate() {
        // Any change to the subscribed-account list rebinds the visible rows.
        notifyDataSetChanged();
    }
}
