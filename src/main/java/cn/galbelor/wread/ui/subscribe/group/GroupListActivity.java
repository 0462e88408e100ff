/*
 * Shows the subscription groups held by the shared SubscribeGroupManager as a list, and lets the
 * user open, delete or create groups. The base activity's setup hooks assign the manager, inflater
 * and adapter, bind the ListView and attach listeners. The activity also registers as the
 * manager's list-update listener, so each onListUpdate redraws the adapter from the manager's
 * current items. Create and delete requests go to the manager with a CommonListener callback that
 * reports success or a tip string. onDestroy unregisters the listener and releases the item views
 * the adapter has handed out.
 */
package cn.galbelor.wread.ui.subscribe.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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

public class GroupListActivity extends ActivityBase implements View.OnClickListener,
        BaseList.OnListUpdateListener{

    /**
     * Opens the group list from any Context; the activity needs no extras.
     */
    public static void open(Context ctx) {
        Intent intent = new Intent(ctx, GroupListActivity.class);
        ctx.startActivity(intent);
    }

    private LayoutInflater mInflater;

    private SubscribeGroupManager mGroupManager;

    private GroupAdapter mAdapter;

    private ListView mLvGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mGroupManager is only assigned in initData, so this call depends on that hook having run
        // inside super.onCreate.
        mGroupManager.update();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.group_manage_activity;
    }

    @Override
    protected boolean initData() {
        // The manager is shared through its static accessor; the list, the adapter and the click
        // handlers all index into it by position.
        mGroupManager = SubscribeGroupManager.getsInstance();
        mInflater = LayoutInflater.from(this);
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
        navBar.getRightView().setOnClickListener(this);
        // Registering here pairs with the unregister in onDestroy; the callback is what refreshes
        // the adapter after a create, delete or update.
        mGroupManager.registerOnListUpdateListener(this);

        mLvGroups.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position maps straight to the manager's index, because the adapter
                // draws row N from itemAt(N).
                SubscribeGroup subscribeGroup = mGroupManager.itemAt(position);
                // A focus group cannot be deleted, so the user only gets a toast naming the group
                // and no sheet is shown.
                if (subscribeGroup.isFocus()) {
                    ToastUtil.showLENGTH_SHORT(subscribeGroup.getName() + "分组不能删除哦");
                } else {
                    // Name and id are copied into finals so the sheet callback can use them after
                    // the handler returns.
                    final String groupName = subscribeGroup.getName();
                    final long gid = subscribeGroup.getId();
                    ArrayList<XCEditSheet.Item> items = new ArrayList<>();
                    // The sheet has a single entry with tag 0, and only that tag leads to
                    // deleteGroup in the switch below.
                    items.add(new XCEditSheet.Item(0,0,"删除该分组"));
                    XCEditSheet.show(GroupListActivity.this,groupName,items,new XCEditSheet.OnEditItemSelectedListener(){

                        @Override
                        public void onEditItemSelected(int tag) {
                            switch (tag) {
                                case 0:
                                    mGroupManager.deleteGroup(gid, new CommonListener() {
                                        @Override
                                        public void onFinish(boolean res, String tips) {
                                            // On failure the manager's tip is shown as given; on
                                            // success only the analytics event is sent here.
                                            if (!res) {
                                                ToastUtil.showLENGTH_SHORT(tips);
                                            } else {
                                                UMAnalyticsHelper.reportEvent(GroupListActivity.this,
                                                        UMAnalyticsHelper.kEventGroup,
                                                        UMAnalyticsHelper.kTagGroupDeleteGroup);
                                            }
                                        }
                                    });
                                    break;
                            }
                        }
                    });
                }
                // Returning true consumes the long press, so Android does not also deliver an item
                // click that would open the detail page.
                return true;
            }
        });

        mLvGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UMAnalyticsHelper.reportEvent(GroupListActivity.this,
                        UMAnalyticsHelper.kEventGroup, UMAnalyticsHelper.kTagGroupClickGroup);
                // The detail page receives only the group id, looked up by the tapped position.
                GroupDetailActivity.open(GroupListActivity.this,
                        mGroupManager.itemAt(position).getId());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the manager from calling back into a destroyed activity; clearing
        // then releases every item view the adapter returned.
        mGroupManager.unregisterOnListUpdateListener(this);
        mAdapter.clear();
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinModeType) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // vgNavbarRight is the id this code expects the navigation bar's right view to have,
            // since that view is the only one given this listener.
            case R.id.vgNavbarRight:
                clickCreateGroup();
                break;
        }
    }

    private void clickCreateGroup() {
        // The day and night skins show the dialog with their own layouts and the same flow, so any
        // change to one branch has to be repeated in the other.
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
            SDInputAlertDlg.showDlg("新建分组", this, new SDInputAlertDlg.SDAlertDlgClickListener() {

                @Override
                public void onAlertDlgClicked(boolean confirmed) {
                    // The keyboard is hidden first, so it closes whichever button was pressed.
                    AndroidPlatformUtil.hideSoftInput(GroupListActivity.this);

                    // The dialog is fetched from the activity so the callback can read its input
                    // and dismiss it.
                    final SDInputAlertDlg dlg = SDInputAlertDlg.getDlgView(GroupListActivity.this);

                    if (confirmed) {
                        String TextName = dlg.getInputText();

                        // Each rejected case returns without dismissing, so the dialog stays open
                        // with the text for the user to correct.
                        if (TextUtils.isEmpty(TextName)) {
                            ToastUtil.showLENGTH_SHORT("还没有输入文字哦");
                            return;
                        } else if (TextName.length() > 10) {
                            ToastUtil.showLENGTH_SHORT("分组名不能超过10个字");
                            return;
                        }

                        if (mGroupManager.hasGroupWithName(TextName)) {
                            ToastUtil.showLENGTH_SHORT("分组名重复");
                            return;
                        }

                        // The progress HUD covers the asynchronous create and is dismissed first
                        // thing in the callback, whatever the result.
                        SDProgressHUD.showProgressHUB(GroupListActivity.this, true);

                        mGroupManager.createGroup(TextName, new CommonListener() {
                            @Override
                            public void onFinish(boolean res, String tips) {
                                SDProgressHUD.dismiss(GroupListActivity.this);

                                // The dialog closes only on success; on failure it stays open with
                                // the typed name while the tip is shown.
                                if (res) {
                                    dlg.dismiss();
                                    UMAnalyticsHelper.reportEvent(GroupListActivity.this,
                                            UMAnalyticsHelper.kEventGroup,
                                            UMAnalyticsHelper.kTagGroupCreateGroup);
                                } else {
                                    ToastUtil.showLENGTH_SHORT(tips);
                                }
                            }
                        });
                    } else {
                        // Cancelling just closes the dialog, with no call to the manager.
                        if (dlg != null) {
                            dlg.dismiss();
                        }
                    }


                }
            });
        } else {
            // Only the night layout resource differs from the day branch.
            SDInputAlertDlg.showDlg(R.layout.view_input_alert_dlg_night, "新建分组", this, new SDInputAlertDlg.SDAlertDlgClickListener() {

                @Override
                public void onAlertDlgClicked(boolean confirmed) {
                    AndroidPlatformUtil.hideSoftInput(GroupListActivity.this);

                    final SDInputAlertDlg dlg = SDInputAlertDlg.getDlgView(GroupListActivity.this);

                    if (confirmed) {
                        String TextName = dlg.getInputText();

                        if (TextUtils.isEmpty(TextName)) {
                            ToastUtil.showLENGTH_SHORT("还没有输入文字哦");
                            return;
                        } else if (TextName.length() > 10) {
                            ToastUtil.showLENGTH_SHORT("分组名不能超过10个字");
                            return;
                        }

                        if (mGroupManager.hasGroupWithName(TextName)) {
                            ToastUtil.showLENGTH_SHORT("分组名重复");
                            return;
                        }

                        SDProgressHUD.showProgressHUB(GroupListActivity.this, true);

                        mGroupManager.createGroup(TextName, new CommonListener() {
                            @Override
                            public void onFinish(boolean res, String tips) {
                                SDProgressHUD.dismiss(GroupListActivity.this);

                                if (res) {
                                    dlg.dismiss();
                                    UMAnalyticsHelper.reportEvent(GroupListActivity.this,
                                            UMAnalyticsHelper.kEventGroup,
                                            UMAnalyticsHelper.kTagGroupCreateGroup);
                                } else {
                                    ToastUtil.showLENGTH_SHORT(tips);
                                }
                            }
                        });
                    } else {
                        if (dlg != null) {
                            dlg.dismiss();
                        }
                    }


                }
            });
        }
    }

    @Override
    public void onListUpdate() {
        // The adapter keeps no data of its own, so telling it the set changed is enough to redraw
        // every row from the manager.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The adapter reads count and rows directly from mGroupManager, and it keeps every view it
     * returns so clear can release them.
     */
    class GroupAdapter extends BaseAdapter implements Clearable {

        /**
         * A recycled view is added again each time it is bound, so this list can hold the same
         * view more than once.
         */
        private ArrayList<View> views = new ArrayList<>();
        @Override
        public int getCount() {
            // The count always matches the manager, so positions stay valid for itemAt.
            return mGroupManager.itemCount();
        }

        @Override
        public Object getItem(int position) {
            // Neither getItem nor getItemId is used for lookups; callers go to the manager by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupItemView itemView;

            // Recycled views are reused as GroupItemView, because this adapter only ever creates
            // that type.
            if (convertView == null) {
                itemView = new GroupItemView(GroupListActivity.this);
            } else {
                itemView = (GroupItemView) convertView;
            }

            SubscribeGroup unit = mGroupManager.itemAt(position);
            // When itemAt yields null, the view is returned without new data.
            if (unit != null) {
                // isLast is true only for the final row: with 3 groups, only position 2 gets true.
                itemView.setData(unit, position == (mGroupManager.itemCount()-1));
            }

            views.add(itemView);

            return itemView;
        }

        @Override
        public void clear() {
            // Only GroupItemView entries are cleared, which covers every view getView returns.
            for (View view:views) {
                if (view instanceof GroupItemView) {
                    ((GroupItemView) view).clear();
                }
            }
        }
    }

}
