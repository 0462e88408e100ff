/*
 * Hot tab page. It builds a query list over the hot public-account list with a rank-style adapter,
 * refreshes the list as soon as its view is created and releases it when the view is destroyed.
 * The list view is kept in a static field so ActivityDiscovery can refresh it without an instance;
 * refresh scrolls to the top and reloads only while a view exists.
 */
package cn.galbelor.wread.ui.discovery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.discovery.HotPubAccountList;
import cn.galbelor.wread.background.discovery.rank.RankPubAccountList;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.pubaccount.PubAccountAdapter;

public class FragmentHot extends Fragment {

    private static QueryListView sListView;
    private PubAccountAdapter mAdapter;
    private RankPubAccountList mList = new HotPubAccountList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sListView = new QueryListView(getActivity());
        mAdapter = new PubAccountAdapter(getActivity(), mList, PubAccountFrom.kHot, PubAccountAdapter.Type.kRank);
        sListView.init(mList, mAdapter);

        sListView.refresh();
        return sListView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ActivityBase.cleanView(sListView);
        mAdapter.clear();
        // Clearing the static reference turns refresh into a no-op until the view is created
        // again.
        sListView = null;
    }

    public static void refresh() {
        if (null != sListView) {
            sListView.listView().setSelection(0);
            sListView.refresh();
        }
    }
}
