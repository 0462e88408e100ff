/*
 * Lists the subscribed public accounts that belong to no group and opens an account's detail page
 * when its row is tapped. initData loads the list from the subscribe group manager and builds the
 * adapter, initViews attaches that adapter to the list view, and registerListeners makes the
 * activity the item click handler. The adapter reads the activity's mAccounts field directly, so a
 * refresh means replacing that field and then calling notifyDataSetChanged, which onResume does
 * each time the screen returns.
 */
package cn.galbelor.wread.ui.subscribe.group;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.pubaccount.detail.ActivityPubAccountDetail;
import cn.galbelor.wread.ui.subscribe.SubscribePubAccountItem;

import java.util.ArrayList;
import java.util.HashSet;

public class NoGroupPubAccountActivity extends ActivityBase implements AdapterView.OnItemClickListener
{

    /**
     * Starts this screen from the given context with a plain intent that carries no extras.
     */
    public static void open(Context context)
    {
        Intent intent = new Intent(context, NoGroupPubAccountActivity.class);
        context.startActivity(intent);
    }

    private ListView lvPubAccount;
    private Adapter mAdapter;
    /**
     * Shared with the inner adapter; onResume replaces the whole list rather than editing it in
     * place.
     */
    private ArrayList<PubAccountBaseInfo> mAccounts;

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_no_group_pubaccount;
    }

    @Override
    protected boolean initData()
    {
        mAccounts = AppInstances.getSubscribeGroupManager().getNoGroupPubAccounts();
        mAdapter = new Adapter();
        return true;
    }

    @Override
    protected void getViews()
    {
        lvPubAccount = (ListView) findViewById(R.id.lvPubAccount);
    }

    @Override
    protected void initViews()
    {
        lvPubAccount.setAdapter(mAdapter);
    }

    @Override
    protected void registerListeners()
    {
        lvPubAccount.setOnItemClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The list is fetched again on every resume, and the adapter is then told to redraw so
        // that getCount and getView read the new list.
        mAccounts = AppInstances.getSubscribeGroupManager().getNoGroupPubAccounts();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The account comes from the row view's tag rather than from the adapter, because getItem
        // always returns null; rows whose tag is not a PubAccountBaseInfo are ignored.
        if (view.getTag() instanceof PubAccountBaseInfo) {
            PubAccountBaseInfo info = (PubAccountBaseInfo) view.getTag();
            ActivityPubAccountDetail.open(this, info, PubAccountFrom.kSubscribed);
        }
    }

    private class Adapter extends BaseAdapter
    {
        /**
         * Holds every row view this adapter has created, so clear() can call clear on each of them
         * and then forget them all.
         */
        private final HashSet<SubscribePubAccountItem> views = new HashSet<>();
        @Override
        public int getCount()
        {
            return mAccounts.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            SubscribePubAccountItem view;
            // A null convertView means a new row is needed, and only new rows are added to the
            // set; a recycled row is cast back to its known type.
            if (null == convertView) {
                view = new SubscribePubAccountItem(NoGroupPubAccountActivity.this);
                views.add(view);
            } else {
                view = SubscribePubAccountItem.class.cast(convertView);
            }

            PubAccountBaseInfo info = mAccounts.get(position);
            // The flag is true only for the final row. For example, with 3 accounts only position
            // 2 passes it, because 2 + 1 == 3.
            view.setData(info, position + 1 == mAccounts.size());
            view.setSkinMode();
            return view;
        }

        public void clear() {
            for (SubscribePubAccountItem view : views) {
                view.clear();
            }
            views.clear();
        }
    }
}
