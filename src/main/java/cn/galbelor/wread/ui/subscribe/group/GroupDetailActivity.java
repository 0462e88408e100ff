/*
 * Shows one subscription group: a header with its name and add/remove controls sits above a list
 * of the group's public accounts. The group is looked up by the id that open puts in the intent.
 * Once found, the activity listens to the group for name changes and list updates, and refreshes
 * the nav bar title, the header name and the adapter in response. A remove-mode flag, toggled from
 * the header, is passed to every row so the row can show its remove control, and any other click
 * turns the flag off.
 */
package cn.galbelor.wread.ui.subscribe.group;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.data.list.BaseList;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroup;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;

import java.util.ArrayList;

public class GroupDetailActivity extends ActivityBase implements View.OnClickListener, BaseList.OnListUpdateListener, SubscribeGroup.OnGroupInfoChangedListener {
    private TextView tvGroupName;

    private View rlRenameGroup;
    private View flAddPubAccount;

    private Adapter mAdapter;
    private View flRemovePubAccount;
    private ListView lvPubAccount;
    private ImageView ivSpace;
    private ImageView ivAddPubAccount;
    private ImageView ivReducePubAccount;
    private ArrayList<View>dividerLines = new ArrayList<>();
    private SubscribeGroup mSubscribeGroup;
    /**
     * Intent extra key used by both open and initData, so the id written by one is the id read by
     * the other.
     */
    private static String kKeyGroupId = "gid";

    public static void open(Context ctx, long id){
        Intent it = new Intent(ctx,GroupDetailActivity.class);
        it.putExtra(kKeyGroupId,id);
        ctx.startActivity(it);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_detail;
    }

    @Override
    protected boolean initData() {
        // Bundle.getLong yields 0 when the extra is absent, so a missing id becomes a lookup of
        // gid 0. The result is false when no group has this id, and the view and listener methods
        // below dereference mSubscribeGroup directly.
        long gid = getIntent().getExtras().getLong(kKeyGroupId);
        mSubscribeGroup = AppInstances.getSubscribeGroupManager().getGroupByGid(gid);

        return mSubscribeGroup != null;
    }

    @Override
    protected void getViews() {
        // The header is inflated with no parent and attached through addHeaderView, so it scrolls
        // with the accounts and takes list position 0, ahead of the adapter's rows.
        View dvHeader = LayoutInflater.from(this).inflate(R.layout.view_group_detail_header,null);
        rlRenameGroup = dvHeader.findViewById(R.id.rlRenameGroup);
        tvGroupName = (TextView) dvHeader.findViewById(R.id.tvGroupName);
        flAddPubAccount = dvHeader.findViewById(R.id.flAddPubAccount);
        flRemovePubAccount = dvHeader.findViewById(R.id.flRemovePubAccount);
        ivSpace = (ImageView) dvHeader.findViewById(R.id.ivSpace);
        ivAddPubAccount = (ImageView) dvHeader.findViewById(R.id.ivAddPubAccount);
        ivReducePubAccount = (ImageView) dvHeader.findViewById(R.id.ivReducePubAccount);
        // Collected so changeViewsSkinModeTo can recolour all four header dividers in one loop.
        dividerLines.add(dvHeader.findViewById(R.id.dividerLine1));
        dividerLines.add(dvHeader.findViewById(R.id.dividerLine2));
        dividerLines.add(dvHeader.findViewById(R.id.dividerLine3));
        dividerLines.add(dvHeader.findViewById(R.id.dividerLine5));
        lvPubAccount = (ListView) findViewById(R.id.lvPubAccount);
        lvPubAccount.addHeaderView(dvHeader);
    }

    @Override
    protected void initViews() {
        // Fills the title and header before the adapter is set; the adapter itself reads counts
        // and items live from the group.
        updateViewGroupNameAndCount();
        mAdapter = new Adapter();
        lvPubAccount.setAdapter(mAdapter);
    }

    private void updateViewGroupNameAndCount(){
        // The title is the name followed by the account count in parentheses; for example, a group
        // named News with 3 accounts shows News(3).
        navBar.setLeftTextView(mSubscribeGroup.getName()+"("+mSubscribeGroup.itemCount()+")");
        tvGroupName.setText(mSubscribeGroup.getName());
    }

    @Override
    protected void registerListeners() {
        rlRenameGroup.setOnClickListener(this);
        flAddPubAccount.setOnClickListener(this);
        flRemovePubAccount.setOnClickListener(this);
        // The root view gets a click listener only so that tapping outside the header leaves
        // remove mode; its id matches no case in onClick.
        findViewById(R.id.rootView).setOnClickListener(this);
        // Paired with the unregister calls in onDestroy.
        mSubscribeGroup.registerOnGroupInfoChangedListener(this);
        mSubscribeGroup.registerOnListUpdateListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // initData may have left the group null when the id was not found, so unregistering is
        // guarded.
        if(mSubscribeGroup != null){
            mSubscribeGroup.unregisterOnGroupInfoChangedListener(this);
            mSubscribeGroup.unregisterOnListUpdateListener(this);
        }
    }

    /**
     * True while rows show their remove control; the adapter reads it for every row it binds.
     */
    private boolean mShowRemove;

    @Override
    public void onClick(View v) {
        // The remove button toggles the mode, and notifyDataSetChanged rebinds all rows so they
        // show or hide the control.
        if (v == flRemovePubAccount) {
            UMAnalyticsHelper.reportEvent(this, "group", "分组内_移出公众号点击事件");
            mShowRemove = !mShowRemove;
            mAdapter.notifyDataSetChanged();
        } else {
            // Any other click first leaves remove mode and then acts on the clicked view's id.
            if(mShowRemove){
                mShowRemove = false;
                mAdapter.notifyDataSetChanged();
            }

            switch (v.getId()){
                case R.id.rlRenameGroup:
                    // The focus group refuses renaming with a toast; any other group opens the
                    // rename screen for its id.
                    if (mSubscribeGroup.isFocus()) {
                        ToastUtil.showLENGTH_SHORT(mSubscribeGroup.getName() + "分组不能改名哦");
                    } else {
                        GroupModifyNameActivity.open(this,mSubscribeGroup.getId());
                        UMAnalyticsHelper.reportEvent(this, "group", "修改分组名称事件（打开修改分组名称页面就算）");
                    }
                    break;
                case R.id.flAddPubAccount:
                    GroupAddPubAccountActivity.open(this, mSubscribeGroup.getId());
                    UMAnalyticsHelper.reportEvent(this, "group", "分组内_添加公众号 点击事件");
                    break;
            }
        }
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
        // Chooses colours from the manager's current skin mode rather than from the mode argument.
        if (AppAttriManager.SkinModeType.Day == AppInstances.getAppAttriManager().getCurrentSkinMode()) {
            ivSpace.setBackgroundResource(R.color.bg_f9);
            ivSpace.setImageResource(R.color.divide_line_day);
            for (View view : dividerLines) {
                view.setBackgroundResource(R.color.divide_line_day);
            }
            ivAddPubAccount.setBackgroundResource(R.drawable.add_pubaccount);
            ivReducePubAccount.setBackgroundResource(R.drawable.remove_pubaccount);
        } else {
            ivSpace.setBackgroundResource(R.color.bg_25);
            ivSpace.setImageResource(R.color.divide_line_night);
            for (View view : dividerLines) {
                view.setBackgroundResource(R.color.divide_line_night);
            }
            ivAddPubAccount.setBackgroundResource(R.drawable.add_pubaccount_night);
            ivReducePubAccount.setBackgroundResource(R.drawable.remove_pubaccount_night);
        }
    }


    @Override
    public void onGroupNameChanged() {
        updateViewGroupNameAndCount();
    }

    /**
     * A membership change alters both the count in the title and the rows, so both are refreshed.
     */
    @Override
    public void onListUpdate() {
        updateViewGroupNameAndCount();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Holds no data of its own: counts and items come from the group at bind time, and every item
     * id is 0.
     */
    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mSubscribeGroup.itemCount();
        }

        @Override
        public Object getItem(int position) {
            return mSubscribeGroup.itemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PubAccountRemovableItem removableItem;
            // Recycled rows are reused as they are; the skin mode is applied only when a row is
            // first created.
            if (null == convertView) {
                removableItem = new PubAccountRemovableItem(GroupDetailActivity.this);
                removableItem.setSkinMode();
            } else {
                removableItem = (PubAccountRemovableItem) convertView;
            }
            // The last-item flag is true only for the final row; for example, with 3 accounts,
            // position 2 gives 2 + 1 == 3.
            removableItem.setData(mSubscribeGroup,mSubscribeGroup.itemAt(position),position + 1 == mSubscribeGroup.itemCount(),mShowRemove);
            return removableItem;
        }
    }
}
