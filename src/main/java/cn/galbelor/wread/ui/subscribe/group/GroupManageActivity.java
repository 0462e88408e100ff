/*
 * Lists all subscription groups plus one trailing row for ungrouped accounts, and lets the user
 * create, open or delete groups. The adapter reads counts and groups from the group manager. The
 * activity listens to the manager's list updates and also refreshes on resume, so creations and
 * deletions show up without manual bookkeeping. Creation goes through an input dialog that
 * validates the name before calling the manager, and deletion goes through a one-item edit sheet
 * opened by a long click. Each row the adapter hands out is remembered, so clear can detach all of
 * them on destroy.
 */
package cn.galbelor.wread.ui.subscribe.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.cydevex.CommonListener;
import cn.cydevex.data.list.BaseList;
import cn.cydevex.ui.Clearable;
import cn.cydevex.ui.widget.SDInputAlertDlg;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroup;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroupManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import java.util.ArrayList;

public class GroupManageActivity extends ActivityBase implements View.OnClickListener, BaseList.OnListUpdateListener {
    private SubscribeGroupManager mGroupManager;
    private ListView mLvGroups;
    private GroupAdapter mAdapter;

    public static void open(Context context) {
        Intent it = new Intent(context, GroupManageActivity.class);
        context.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the manager to refresh its groups each time this screen is created.
        mGroupManager.update();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.group_manage_activity;
    }

    @Override
    protected boolean initData() {
        // Returns true unconditionally; the adapter is built here but attached to the list only in
        // initViews.
        mGroupManager = SubscribeGroupManager.getsInstance();
        mAdapter = new GroupAdapter();
        return true;
    }

    @Override
    protected void getViews() {
        mLvGroups = (ListView) findViewById(R.id.lvGroups);
    }

    @Override
    protected void initViews() {
        mLvGroups.setAdapter(mAdapter);
    }

    @Override
    protected void registerListeners() {
        // The nav bar's right view starts group creation, and onClick dispatches on its id.
        navBar.getRightView().setOnClickListener(this);
        mGroupManager.registerOnListUpdateListener(this);

        mLvGroups.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The ungrouped row has a null tag and fails this check, so a long click on it
                // returns false and shows nothing.
                if (view.getTag() instanceof SubscribeGroup) {
                    SubscribeGroup group = (SubscribeGroup) view.getTag();
                    // The focus group cannot be deleted; returning true consumes the long press so
                    // no normal click follows.
                    if (group.isFocus()) {
                        ToastUtil.showLENGTH_SHORT(group.getName() + "分组不能删除哦");
                        return true;
                    } else {
                        String name = group.getName();
                        // The id is captured now because the sheet callback runs later, and by
                        // then the row may have been rebound to another group.
                        final long gid = group.getId();
                        ArrayList<XCEditSheet.Item> items = new ArrayList<>();
                        items.add(new XCEditSheet.Item(0, 0, "删除该分组"));
                        XCEditSheet.show(GroupManageActivity.this, name, items, new XCEditSheet.OnEditItemSelectedListener() {
                            @Override
                            public void onEditItemSelected(int tag) {
                                // Tag 0 matches the single item added above.
                                if (tag == 0) {
                                    mGroupManager.deleteGroup(gid, new CommonListener() {
                                        @Override
                                        public void onFinish(boolean res, String tips) {
                                            // On failure the manager's tip text is shown; on
                                            // success only an analytics event is reported.
                                            if (!res) {
                                                ToastUtil.showLENGTH_SHORT(tips);
                                            } else {
                                                UMAnalyticsHelper.reportEvent(GroupManageActivity.this, "group", "删除分组事件");
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        return true;
                    }
                }
                return false;
            }
        });

        mLvGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are told apart by tag: a tag that is not a SubscribeGroup means the
                // trailing ungrouped row.
                if (!(view.getTag() instanceof SubscribeGroup)) {
                    UMAnalyticsHelper.reportEvent(GroupManageActivity.this, "group", "管理分组页面_未分组点击事件");
                    NoGroupPubAccountActivity.open(GroupManageActivity.this);
                } else {
                    UMAnalyticsHelper.reportEvent(GroupManageActivity.this, "group", "管理分组页面_分组点击事件");
                    // The list has no header, so the click position indexes the manager's groups
                    // directly.
                    GroupDetailActivity.open(GroupManageActivity.this, mGroupManager.itemAt(position).getId());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGroupManager.unregisterOnListUpdateListener(this);
        mAdapter.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds rows on return from the detail or rename screens, whose edits may have changed
        // names or counts.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vgNavbarRight:
                clickCreateGroup();
                break;
        }
    }

    private void clickCreateGroup() {
        // Layout 0 is passed in day mode and the night layout otherwise.
        int layoutID = AppInstances.getAppAttriManager().currentSkinIsDayMode() ? 0 : R.layout.view_input_alert_dlg_night;
        SDInputAlertDlg.showDlg(layoutID, "新建分组", this, new SDInputAlertDlg.SDAlertDlgClickListener() {
            @Override
            public void onAlertDlgClicked(boolean isConfirm) {
                // The soft keyboard is hidden for both buttons before the choice is handled.
                AndroidPlatformUtil.hideSoftInput(GroupManageActivity.this);
                final SDInputAlertDlg dlg = SDInputAlertDlg.getDlgView(GroupManageActivity.this);
                if (isConfirm) {
                    String groupName = dlg.getInputText();

                    // Checks run in order: empty, longer than 10 characters, then a name already
                    // in use. Only a name that passes all three is sent to the manager.
                    if (TextUtils.isEmpty(groupName)) {
                        ToastUtil.showLENGTH_SHORT("还没有输入文字哦");
                    } else if (groupName.length() > 10) {
                        ToastUtil.showLENGTH_SHORT("分组名不能超过10个字");
                    } else if (mGroupManager.hasGroupWithName(groupName)) {
                        ToastUtil.showLENGTH_SHORT("分组名重复");
                    } else {
                        // A progress overlay covers the wait and is dismissed in the callback
                        // whatever the result.
                        SDProgressHUD.showProgressHUB(GroupManageActivity.this, true);

                        mGroupManager.createGroup(groupName, new CommonListener() {
                            @Override
                            public void onFinish(boolean res, String tips) {
                                SDProgressHUD.dismiss(GroupManageActivity.this);
                                if (res) {
                                    // The dialog closes only on success, so after a failure the
                                    // user can edit the name and confirm again.
                                    dlg.dismiss();
                                    UMAnalyticsHelper.reportEvent(GroupManageActivity.this, "group", "新建分组事件");
                                } else {
                                    ToastUtil.showLENGTH_SHORT(tips);
                                }
                            }
                        });
                    }
                } else if (dlg != null) {
                    dlg.dismiss();
                }
            }
        });
    }

    @Override
    public void onListUpdate() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The row count is the number of groups plus one. Positions 0 to itemCount-1 are groups and
     * the last is the ungrouped row; for example, 4 groups give 5 rows, with position 4 ungrouped.
     */
    class GroupAdapter extends BaseAdapter implements Clearable {

        /**
         * Every view returned by getView is added here, including reused ones, so clear can reach
         * each row's listeners.
         */
        private ArrayList<View> views = new ArrayList<View>();

        @Override
        public int getCount() {
            return mGroupManager.itemCount() + 1;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupItemView itemView = null;
            if (convertView == null) {
                itemView = new GroupItemView(GroupManageActivity.this);
            } else {
                itemView = (GroupItemView) convertView;
            }

            if (position < mGroupManager.itemCount()) {
                final SubscribeGroup unit = mGroupManager.itemAt(position);
                // Only the ungrouped row is marked last, so it alone shows the last-row divider.
                itemView.setData(unit, false);
            } else {
                itemView.setData(null, true);
            }

            views.add(itemView);

            return itemView;
        }

        /**
         * Called from onDestroy so rows stop listening to groups and skin changes once the screen
         * is gone.
         */
        @Override
        public void clear() {
            for (View v : views) {
                if (v instanceof GroupItemView) {
                    ((GroupItemView) v).clear();
                }
            }
        }
    }
}
