/*
 * Builds a single list screen with two sections: a daily-updated rank section fed by mRankInfoList
 * and a topic section fed by mTopicInfoList. Each section starts with a title row, and a section
 * is shown only when it has items. The inner Adapter turns a flat list position into a
 * ViewInfoUnit and binds it through a row holder. The fragment registers for list-update and
 * skin-mode callbacks in onCreateView and removes them in onDestroyView; both callbacks only
 * redraw the rows. Tapping an item row opens a detail activity chosen by the runtime type of its
 * data.
 */
package cn.galbelor.wread.ui.discovery;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.ui.Clearable;
import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.discovery.rank.RankInfo;
import cn.galbelor.wread.background.discovery.rank.RankInfoBase;
import cn.galbelor.wread.background.discovery.rank.RankInfoList;
import cn.galbelor.wread.background.discovery.rank.TopicInfo;
import cn.galbelor.wread.background.discovery.rank.TopicInfoList;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.discovery.rank.RankInfoItemHolder;
import cn.galbelor.wread.ui.discovery.rank.RankPubAccountListActivity;
import cn.galbelor.wread.ui.discovery.rank.RankTitleItemHolder;
import cn.galbelor.wread.ui.discovery.rank.TopicDetailActivity;

import java.util.ArrayList;

public class FragmentRank extends Fragment
    implements AppAttriManager.OnChangeSkinModeListener, BaseList.OnListUpdateListener,
               AdapterView.OnItemClickListener
{
    /**
     * Static so the static refresh() can reach the list of whichever instance created it last; it
     * is null after onDestroyView until the next onCreateView.
     */
    private static QueryListView sListView;
    private Adapter mAdapter;

    private static final String kTitleRank = "榜单";
    private static final String kTitleTopic = "专题";


    private RankInfoList mRankInfoList = new RankInfoList();
    private TopicInfoList mTopicInfoList = new TopicInfoList();


    private enum ViewType
    {
        kTypeTitle,
        kTypeRankInfo,
    }

    /**
     * Describes one row: a title row uses titleName and titleInfo, an item row uses rankInfo and
     * isLast.
     */
    private class ViewInfoUnit
    {
        ViewType type;

        String titleName;
        String titleInfo;

        RankInfoBase rankInfo;

        /**
         * True only for the final item of its section.
         */
        boolean isLast;
    }

    private class Adapter extends BaseAdapter implements Clearable
    {
        /**
         * Only item holders are kept here, so clear() can release them when the view is destroyed.
         */
        private final ArrayList<RankInfoItemHolder> mHolders = new ArrayList<>();
        private final Context mContext;

        public Adapter(Context context)
        {
            super();

            mContext = context;
        }

        /**
         * Maps a flat position to a row. With 3 ranks, position 0 is the rank title, 1 to 3 are
         * ranks (3 is last), 4 is the topic title and 5 is the first topic.
         */
        private ViewInfoUnit getViewInfo(int pos)
        {
            ViewInfoUnit unit = new ViewInfoUnit();

            if (mRankInfoList.itemCount() > 0)
            {
                if (pos <= mRankInfoList.itemCount())
                {
                    if (pos == 0)
                    {
                        unit.type = ViewType.kTypeTitle;
                        unit.titleName = "榜单";
                        unit.titleInfo = "(每日更新)";
                    }
                    else
                    {
                        unit.type = ViewType.kTypeRankInfo;
                        unit.rankInfo = mRankInfoList.itemAt(pos - 1);
                        unit.isLast = pos == mRankInfoList.itemCount();
                    }
                    return unit;
                }
                else
                {
                    // Moves past the rank title and its items, so the topic section starts at 0.
                    pos -= (mRankInfoList.itemCount() + 1);
                }
            }

            // When the rank list is empty nothing is subtracted, so the topic title sits at
            // position 0.
            if (pos == 0)
            {
                unit.type = ViewType.kTypeTitle;
                unit.titleName = "专题";
            }
            else
            {
                unit.type = ViewType.kTypeRankInfo;
                unit.rankInfo = mTopicInfoList.itemAt(pos-1);
                unit.isLast = (pos) == mTopicInfoList.itemCount();
            }

            return unit;
        }

        @Override
        public int getCount()
        {
            // A section adds its items plus one title row only when it has items. 3 ranks and 2
            // topics give 4 + 3 = 7 rows.
            int count = 0;
            if (mRankInfoList.itemCount() > 0)
            {
                count += mRankInfoList.itemCount()+1;
            }

            if (mTopicInfoList.itemCount() > 0)
            {
                count += mTopicInfoList.itemCount()+1;
            }

            return count;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            // Must match the number of ViewType values, because getItemViewType returns their
            // ordinals as type ids.
            return ViewType.values().length;
        }

        @Override
        public int getItemViewType(int position)
        {
            return getViewInfo(position).type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Stays null only if the unit has neither type.
            View view = null;
            ViewInfoUnit unit = getViewInfo(position);
            if (ViewType.kTypeTitle == unit.type)
            {
                RankTitleItemHolder holder;
                // The list only passes back a recycled view of the same item view type, so the tag
                // cast below matches the holder kind.
                if (convertView == null)
                {
                    holder = new RankTitleItemHolder(mContext);
                    view = holder.getItemView();
                }
                else
                {
                    view = convertView;
                    holder = (RankTitleItemHolder)view.getTag();
                }

                holder.setData(unit.titleName, unit.titleInfo);
            }
            else if (ViewType.kTypeRankInfo == unit.type)
            {
                RankInfoItemHolder holder;
                if (convertView == null)
                {
                    holder = new RankInfoItemHolder(mContext);
                    // Only newly created holders are added; recycled ones are already tracked.
                    mHolders.add(holder);
                    view = holder.getItemView();
                }
                else
                {
                    view = convertView;
                    holder = (RankInfoItemHolder)view.getTag();
                }

                holder.setData(unit.rankInfo, unit.isLast);
            }

            return view;
        }

        @Override
        public void clear()
        {
            // Releases every holder created by getView, then forgets them so a later clear does
            // not repeat the work.
            for (RankInfoItemHolder holder : mHolders)
            {
                holder.clear();
            }
            mHolders.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The list is created in code, and the static reference is replaced for any earlier
        // instance.
        sListView = new QueryListView(getActivity());
        mAdapter = new Adapter(getActivity());

        initViews();
        registerListeners();

        // The rank list is updated directly; its update callback then redraws the adapter through
        // onListUpdate.
        mRankInfoList.update();
        sListView.refresh();

        return sListView;
    }

    private void initViews()
    {
        // The query list is tied to the topic list, so sListView.refresh() drives topic loading.
        sListView.init(mTopicInfoList, mAdapter);
    }

    private void registerListeners()
    {
        mRankInfoList.registerOnListUpdateListener(this);
        sListView.listView().setOnItemClickListener(this);
        AppInstances.getAppAttriManager().registerOnChangeSkinModeListener(this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        // The static reference is cleared so refresh() does nothing while no view exists.
        ActivityBase.cleanView(sListView);
        sListView = null;
        mAdapter.clear();
        mRankInfoList.unregisterOnListUpdateListener(this);
        AppInstances.getAppAttriManager().unregisterOnChangeSkinModeListener(this);
    }

    /**
     * Scrolls to the top and reloads, but only while a view exists.
     */
    public static void refresh()
    {
        if (sListView != null)
        {
            sListView.listView().setSelection(0);
            sListView.refresh();
        }
    }

    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType mode)
    {
        // Rebinds the visible rows so they are redrawn after a skin change.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListUpdate()
    {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Title rows carry a different holder, so clicks on them are ignored.
        if (view.getTag() instanceof RankInfoItemHolder)
        {
            RankInfoBase base = ((RankInfoItemHolder)view.getTag()).getData();
            if (base instanceof RankInfo)
            {
                RankInfo info = (RankInfo)base;
                RankPubAccountListActivity.open(getActivity(), info);
            }
            else if (base instanceof TopicInfo)
            {
                TopicInfo info = (TopicInfo)base;
                TopicDetailActivity.open(getActivity(), info);
            }
        }
    }

}
