/*
 * Shows the user's subscribed public accounts in a ListView: either all subscriptions, or only the
 * members of the group currently selected in the group manager. The fragment listens to the
 * subscription manager, the group manager, the selected group and the skin-mode manager. Each of
 * those callbacks ends by telling the adapter its data changed, and list or group changes also
 * update the empty-state views. The adapter reads counts and items straight from whichever source
 * mSelectedGroup points at, so that field must be set before the list draws. Tapping a row opens
 * its detail page, and long-pressing offers an unsubscribe sheet.
 */
package cn.galbelor.wread.ui.subscribe;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.subscribe.SubscribedAccountManager;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroup;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroupManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.pubaccount.detail.ActivityPubAccountDetail;
import cn.galbelor.wread.ui.subscribe.group.GroupAddPubAccountActivity;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import java.util.ArrayList;
import java.util.HashSet;

public class FragmentSubscribedAccounts extends Fragment
    implements BaseList.OnListUpdateListener ,AdapterView.OnItemLongClickListener ,
    AdapterView.OnItemClickListener ,AppAttriManager.OnChangeSkinModeListener ,
        SubscribeGroupManager.OnSelectedGroupChangeListener ,View.OnClickListener
{
    private ListView lvPubAccount;
    private Adapter _adapter;
    /**
     * Source of rows when no group is selected; the adapter reads its itemCount and itemAt
     * directly.
     */
    private SubscribedAccountManager _subscribedAccountManager;
    private View viewFragment;
    /**
     * Tag of the unsubscribe entry in the long-press sheet, matched again in onEditItemSelected.
     */
    private static final int kTagCacnelSubscribe = 1;

    private SubscribeGroupManager mSubscribeGroupManager;
    /**
     * Null means "all subscriptions". It is only set by onSelectedGroupChange, which also runs
     * when the view is created.
     */
    private SubscribeGroup mSelectedGroup;

    private TextView tvNoContent;
    private View lAddPubAccount;
    private Button bnAddPubAccount;
    private TextView tvAddPub;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both managers and the adapter are created in onCreate, so they already exist when
        // onCreateView wires them to the views.
        _subscribedAccountManager = AppInstances.getSubscribedAccountManager();
        mSubscribeGroupManager = AppInstances.getSubscribeGroupManager();
        _adapter = new Adapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        viewFragment = inflater.inflate(R.layout.fragment_subscribed_accounts ,null);

        lvPubAccount = (ListView) viewFragment.findViewById(R.id.lvPubAccount);
        tvNoContent = (TextView) viewFragment.findViewById(R.id.viewNoContent);

        lAddPubAccount = viewFragment.findViewById(R.id.lAddPubAccount);
        bnAddPubAccount = (Button) viewFragment.findViewById(R.id.bnAddPubAccount);

        tvAddPub = (TextView) viewFragment.findViewById(R.id.tvAddPub);
        
        lvPubAccount.setAdapter(_adapter);
        lvPubAccount.setOnItemClickListener(this);
        lvPubAccount.setOnItemLongClickListener(this);

        // The same OnListUpdateListener is also registered on the selected group inside
        // onSelectedGroupChange, so a change to either list lands in onListUpdate.
        _subscribedAccountManager.registerOnListUpdateListener(this);
        mSubscribeGroupManager.registerOnSelectedGroupChangeListener(this);
        // Called directly to load the current group and hook its listener before the first draw;
        // updateNoContentView and the adapter both read mSelectedGroup.
        onSelectedGroupChange();

        bnAddPubAccount.setOnClickListener(this);

        AppInstances.getAppAttriManager().registerOnChangeSkinModeListener(this);

        updateNoContentView();

        // Applies the current skin mode to the freshly found views; the listener registered above
        // handles later switches.
        changeSkinModeTo(AppInstances.getAppAttriManager().getCurrentSkinMode());

        return viewFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ActivityBase.cleanView(viewFragment);

        // Every registration made in onCreateView is undone here, so managers stop calling into a
        // fragment whose views are gone.
        _subscribedAccountManager.unregisterOnListUpdateListener(this);
        mSubscribeGroupManager.unregisterOnSelectedGroupChangeListener(this);
        AppInstances.getAppAttriManager().unregisterOnChangeSkinModeListener(this);

        // Detaches from the selected group's list as well; mSelectedGroup itself keeps its value
        // until the next onSelectedGroupChange.
        unregisterSelectedGroupListener();


        // Calls clear on every row view the adapter created, then forgets them.
        _adapter.clear();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Acts only when the row's tag is a PubAccountBaseInfo; any other row is ignored.
        if (view.getTag() instanceof PubAccountBaseInfo)
        {
            PubAccountBaseInfo info = (PubAccountBaseInfo)view.getTag();

            ActivityPubAccountDetail.open(getActivity(),info, PubAccountFrom.kSubscribed);

            UMAnalyticsHelper.reportEvent(getActivity(),"subscribed_accounts","点击公众号");
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Returns true to consume the long press when the sheet is shown, and false otherwise so
        // the press counts as unhandled.
        boolean res = true;
        if (view.getTag() instanceof PubAccountBaseInfo)
        {
            // Final so the anonymous sheet listener can capture it and pass it to
            // cancelSubscribePubAccount.
            final PubAccountBaseInfo info = (PubAccountBaseInfo)view.getTag();
            String title = info._name;
            ArrayList<XCEditSheet.Item> items = new ArrayList<>();
            items.add(new XCEditSheet.Item(kTagCacnelSubscribe ,0,"取消订阅"));

            // The last argument styles the sheet for day or night mode.
            XCEditSheet.show(getActivity() ,title ,items ,new XCEditSheet.OnEditItemSelectedListener() {
                @Override
                public void onEditItemSelected(int tag) {
                    switch (tag)
                    {
                        case kTagCacnelSubscribe:
                        {
                            cancelSubscribePubAccount(info);
                            break;
                        }
                    }
                }
            } ,AppInstances.getAppAttriManager().currentSkinIsDayMode());

            UMAnalyticsHelper.reportEvent(getActivity(),"subscribed_accounts","长按公众号");
        }
        else
        {
            res = false;
        }


        return res;

    }

    private void cancelSubscribePubAccount(PubAccountBaseInfo info)
    {
        // The progress HUD blocks the screen until the callback runs, and it is dismissed there
        // whether the request succeeded or failed.
        SDProgressHUD.showProgressHUB(getActivity(),true);

        AppInstances.getSubscribedAccountManager().cancelSubscribe(info, new SubscribedAccountManager.FollowTaskListener() {
            @Override
            public void result(boolean succ, String errMessage) {
                SDProgressHUD.dismiss(getActivity());

                if (!succ)
                {
                    // Only failure is reported here, by showing errMessage as a short toast.
                    ToastUtil.showLENGTH_SHORT(errMessage);
                }
            }
        });

        UMAnalyticsHelper.reportEvent(getActivity(),"subscribed_accounts","取消订阅");
    }

    ///////////////////////////////////////////////////////////////
    // OnChangeSkinModeListener
    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType mode) {

        Resources resource = getResources();
        // The mode argument is not used; the current mode is read from the manager instead.
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode())
        {
            tvNoContent.setBackgroundResource(R.color.bg_f9);
            tvNoContent.setTextColor(resource.getColor(R.color.gray_b2));

            tvAddPub.setBackgroundResource(R.color.bg_f9);
            tvAddPub.setTextColor(resource.getColor(R.color.gray_b2));

            bnAddPubAccount.setBackgroundResource(R.drawable.bn_add_pub_account_selector);
            bnAddPubAccount.setTextColor(resource.getColor(R.color.main_green));
        }
        else
        {
            tvNoContent.setBackgroundResource(R.color.bg_25);
            tvNoContent.setTextColor(resource.getColor(R.color.text_color_gray_50));

            tvAddPub.setBackgroundResource(R.color.bg_25);
            tvAddPub.setTextColor(resource.getColor(R.color.text_color_gray_50));

            bnAddPubAccount.setBackgroundResource(R.drawable.bn_add_pub_account_selector_night);
            bnAddPubAccount.setTextColor(resource.getColor(R.color.main_green_night));
        }

        // Redraws the rows so getView calls setSkinMode on each visible item.
        _adapter.notifyDataSetChanged();
    }

    ///////////////////////////////////////////////////////////////
    @Override
    public void onListUpdate() {

        // Fires for changes to the full subscription list and to the selected group's list alike.
        _adapter.notifyDataSetChanged();

        updateNoContentView();
    }

    @Override
    public void onSelectedGroupChange() {

        // Detaches from the previous group before replacing it, so that group's updates stop
        // reaching this fragment; a null result means all subscriptions.
        unregisterSelectedGroupListener();
        mSelectedGroup = AppInstances.getSubscribeGroupManager().getSelectedGroup();
        if (mSelectedGroup != null)
        {
            mSelectedGroup.registerOnListUpdateListener(this);
        }

        _adapter.notifyDataSetChanged();

        updateNoContentView();

    }

    private void updateNoContentView()
    {

        // Group selected with at least one subscription: hide the no-content text, and show the
        // add-account panel only if the group is empty. Otherwise hide the panel and show the text
        // only when there are no subscriptions. For example, an empty group with 3 subscriptions
        // shows the panel, while a group selected with 0 subscriptions shows the text.
        if (mSelectedGroup != null && AppInstances.getSubscribedAccountManager().itemCount() > 0)
        {
            tvNoContent.setVisibility(View.GONE);

            if (mSelectedGroup.itemCount() == 0)
            {
                lAddPubAccount.setVisibility(View.VISIBLE);
            }
            else
            {
                lAddPubAccount.setVisibility(View.GONE);
            }
        }
        else
        {
            lAddPubAccount.setVisibility(View.GONE);

            if (AppInstances.getSubscribedAccountManager().itemCount() == 0)
            {
                tvNoContent.setVisibility(View.VISIBLE);
            }
            else
            {
                tvNoContent.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.bnAddPubAccount:
            {
                // The button opens the add-account page for a specific group id, so it does
                // nothing when no group is selected.
                if (mSelectedGroup != null)
                {
                    GroupAddPubAccountActivity.open(getActivity(), mSelectedGroup.getId());

                    UMAnalyticsHelper.reportEvent(getActivity(), "group","添加公众号点击事件_分组无公众号时");
                }
                break;
            }
        }
    }

    private void unregisterSelectedGroupListener()
    {
        if (mSelectedGroup != null)
        {
            mSelectedGroup.unregisterOnListUpdateListener(this);
        }
    }

    private class Adapter extends BaseAdapter
    {
        /**
         * Holds every row view this adapter has created, so clear() can reach rows that are off
         * screen.
         */
        private final HashSet<SubscribePubAccountItem> views = new HashSet<>();

        @Override
        public int getCount() {

            // Uses the same source as getView, so positions stay within that source's range.
            return (mSelectedGroup == null ? _subscribedAccountManager.itemCount() : mSelectedGroup.itemCount());

        }

        @Override
        public Object getItem(int position) {
            // The item is not exposed through the adapter; getView and the click handlers take the
            // data from elsewhere.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SubscribePubAccountItem view = null;
            // A recycled convertView is reused as is; only newly built rows are added to views.
            if (convertView == null)
            {
                view = new SubscribePubAccountItem(getActivity());
                views.add(view);
            }
            else
            {
                view = (SubscribePubAccountItem)convertView;
            }

            PubAccountBaseInfo info = null;
            boolean isLast = true;
            if (mSelectedGroup == null) {
                info = _subscribedAccountManager.itemAt(position);
                // True only for the final position; with 5 items, only position 4 is last.
                isLast = (position == _subscribedAccountManager.itemCount() - 1);
            }
            else
            {
                info = mSelectedGroup.itemAt(position);
                isLast = (position == mSelectedGroup.itemCount() - 1);
            }

            view.setData(info ,isLast);
            // Reapplied on every bind, so recycled rows follow the current day or night mode.
            view.setSkinMode();


            return view;

        }

        public void clear()
        {
            for (SubscribePubAccountItem view : views)
            {
                view.clear();
            }

            views.clear();
        }
    }
}
