/*
 * Lets the user add subscribed public accounts to one group, whose id arrives in the intent extra
 * "gid". The list shows subscribed accounts filtered by a case-insensitive name search. Accounts
 * already in the group are shown as not selectable, and tapping any other account toggles its id
 * in a selection set and updates the count on the nav-bar button. The right nav-bar button gathers
 * the selected accounts and passes them to the group's addPubAccounts behind a progress indicator.
 * On success the screen finishes; otherwise it shows the returned tips. Selections are kept by
 * account id, so they survive changes to the search text.
 */
package cn.galbelor.wread.ui.subscribe.group;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import cn.cydevex.CommonListener;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.subscribe.SubscribedAccountManager;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroup;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import java.util.ArrayList;
import java.util.HashSet;

public class GroupAddPubAccountActivity extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener {


    /**
     * Holds account ids rather than list positions, so a selection stays when filtering hides or
     * moves its row. tryAddPubAccount maps the ids back to accounts.
     */
    private final HashSet<Long> mSelectedPubAccountIds = new HashSet<>();

    private SubscribeGroup mSubscribeGroup;

    private EditText etInput;
    private ListView lvPubAccount;
    private FrameLayout rlSearch;
    /**
     * The filtered list the adapter reads from. updatePubAccounts refills it in place, so the
     * adapter always holds the same list object.
     */
    private final ArrayList<PubAccountBaseInfo> mPubAccounts = new ArrayList<>();

    private Adapter mAdapter;
    private static final String kKeyGroupId = "gid";

    public static void open( Context context, long groupId ) {
        Intent intent = new Intent(context, GroupAddPubAccountActivity.class);
        intent.putExtra(kKeyGroupId, groupId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_add_pubaccount;
    }

    @Override
    protected boolean initData() {
        // A missing extra yields 0. If the manager has no group for that id, initData returns
        // false without filling the list.
        long groupId = getIntent().getLongExtra(kKeyGroupId, 0);
        mSubscribeGroup = AppInstances.getSubscribeGroupManager().getGroupByGid(groupId);
        if(null == mSubscribeGroup){
            return false;
        }
        // A null key keeps every subscribed account, so the list starts unfiltered.
        updatePubAccounts(null);
        return true;
    }

    @Override
    protected void getViews() {
        etInput = (EditText) findViewById(R.id.etInput);
        lvPubAccount = (ListView) findViewById(R.id.lvPubAccount);
        rlSearch = (FrameLayout) findViewById(R.id.rlSearch);
    }

    @Override
    protected void initViews() {
        mAdapter = new Adapter();
        lvPubAccount.setAdapter(mAdapter);
    }

    @Override
    protected void registerListeners() {
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit refilters, and the adapter is notified because the list contents
                // changed in place.
                updatePubAccounts(s.toString());
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The right nav-bar view's clicks reach onClick, which acts only for the vgNavbarRight id.
        navBar.getRightView().setOnClickListener(this);
        lvPubAccount.setOnItemClickListener(this);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinModeType) {
        if (skinModeType == AppAttriManager.SkinModeType.Day) {
        	rlSearch.setBackgroundResource(R.color.bg_f9);
            etInput.setTextColor(getResources().getColor(R.color.text_color_gray_22));
            etInput.setHintTextColor(getResources().getColor(R.color.gray_b2));
            etInput.setBackgroundResource(R.drawable.et_bg_blue_selector);
            // Both skins set the same 45dp left and 10dp bottom padding after
            // setBackgroundResource, because a background can replace the view's padding with the
            // drawable's.
            etInput.setPadding(AndroidPlatformUtil.dpToPx(45F, this), 0, 0, AndroidPlatformUtil.dpToPx( 10F,this ) );
        } else {
        	rlSearch.setBackgroundResource(R.color.bg_25);
            etInput.setTextColor(getResources().getColor(R.color.gray_b2));
            etInput.setHintTextColor(getResources().getColor(R.color.text_color_gray_50));
            etInput.setBackgroundResource(R.drawable.et_bg_blue_selector_night);
            etInput.setPadding(AndroidPlatformUtil.dpToPx( 45F, this ), 0, 0, AndroidPlatformUtil.dpToPx( 10F,this ) );
        }
    }

    /**
     * A null or empty key keeps every account. Otherwise the key and each name are lowercased
     * before the contains test; for example, "News" becomes "news" and matches the name "Daily
     * NEWS". A non-empty key needs every account's _name to be non-null.
     */
    private void updatePubAccounts( String searchKey){
        // 小写用于忽略大小写
        if(null != searchKey){
            searchKey = searchKey.toLowerCase();
        }
        mPubAccounts.clear();

        SubscribedAccountManager subscribedAccountManager = AppInstances.getSubscribedAccountManager();
        for (int i = 0; i < subscribedAccountManager.itemCount(); ++i) {
            PubAccountBaseInfo pub = subscribedAccountManager.itemAt(i);
            if (TextUtils.isEmpty(searchKey) || pub._name.toLowerCase().contains(searchKey)) {
                mPubAccounts.add(pub);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.vgNavbarRight:
                tryAddPubAccount();
                break;
        }
    }

    /**
     * Walks the full subscribed list, not the filtered one, so selected accounts hidden by the
     * current search are still added, in the manager's order.
     */
    private void tryAddPubAccount(){
        final ArrayList<PubAccountBaseInfo> selectedPubAccounts = new ArrayList<>();
        SubscribedAccountManager subscribedAccountManager = AppInstances.getSubscribedAccountManager();
        for (int i = 0; i < subscribedAccountManager.itemCount(); ++i) {
            PubAccountBaseInfo pub = subscribedAccountManager.itemAt(i);
            if(mSelectedPubAccountIds.contains(pub._id)){
                selectedPubAccounts.add( pub);
            }
        }

        // With nothing selected, the screen closes without calling the group.
        if(selectedPubAccounts.isEmpty()){
            finish();
            return;
        }

        SDProgressHUD.showProgressHUB(GroupAddPubAccountActivity.this, true);
        // The callback first dismisses the progress indicator. On failure the screen stays open
        // with the selection intact, so the user can retry.
        mSubscribeGroup.addPubAccounts(selectedPubAccounts, new CommonListener() {
            @Override
            public void onFinish(boolean res, String tips) {
                SDProgressHUD.dismiss(GroupAddPubAccountActivity.this);
                if(res){
                    finish();
                    return;
                }

                ToastUtil.showLENGTH_SHORT(tips);
            }
        });
    }

    private class Adapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mPubAccounts.size();
        }

        @Override
        public Object getItem(int i) {
            return mPubAccounts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * convertView is always a PubAccountSelectItem, because this adapter creates only that
         * type. Membership in the group takes priority: an account already in the group is shown
         * as not selectable even if its id is in the selection set.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            PubAccountSelectItem view;
            if (null == convertView) {
                view = new PubAccountSelectItem(GroupAddPubAccountActivity.this);
            } else {
                view = (PubAccountSelectItem) convertView;
            }

            final PubAccountBaseInfo pub = mPubAccounts.get(i);
            // With 5 accounts, only position 4 satisfies i + 1 == 5 and gets the last-row line.
            boolean isLast = i + 1 == mPubAccounts.size();
            PubAccountSelectItem.SelectStatus selectStatus;
            if(mSubscribeGroup.hasPubAccountWithId(pub._id)){
                selectStatus = PubAccountSelectItem.SelectStatus.kNoSelectable;
            } else if(mSelectedPubAccountIds.contains(pub._id)){
                selectStatus = PubAccountSelectItem.SelectStatus.kSelected;
            } else {
                selectStatus = PubAccountSelectItem.SelectStatus.kUnselected;
            }
            view.setData( pub, isLast, selectStatus );

            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PubAccountSelectItem pubAccountSelectItem = (PubAccountSelectItem) view;
        PubAccountBaseInfo pub = (PubAccountBaseInfo) view.getTag();

        if(PubAccountSelectItem.SelectStatus.kNoSelectable == pubAccountSelectItem.mSelectStatus){
            return;
        }

        if(PubAccountSelectItem.SelectStatus.kSelected == pubAccountSelectItem.mSelectStatus){
            mSelectedPubAccountIds.remove(pub._id);
        } else if(PubAccountSelectItem.SelectStatus.kUnselected == pubAccountSelectItem.mSelectStatus){
            mSelectedPubAccountIds.add(pub._id);
            UMAnalyticsHelper.reportEvent(this, "group", "添加公众号页面_公众号勾选事件");
        }
        mAdapter.notifyDataSetChanged();

        // The label shows the count only when it is above zero; for example, 3 selected gives
        // "确定(3)" and 0 gives plain "确定".
        String btnText = "确定";
        if(mSelectedPubAccountIds.size() > 0){
            btnText += "("+mSelectedPubAccountIds.size()+")";
        }
        navBar.setRightText(btnText);
    }

}
