/*
 * Rename screen for one subscription group, built on a text-editing activity that supplies the
 * input field, a description view and a submit hook. initData finds the group by the id from open
 * and sets the title and button text. The input is then prefilled with the current name, and
 * trySubmit validates the trimmed entry before asking the group to rename itself.
 */
package cn.galbelor.wread.ui.subscribe.group;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;

import cn.cydevex.CommonListener;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroup;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.ui.my.ActivityEditText;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

public class GroupModifyNameActivity extends ActivityEditText {
    private static final String kKeyGroupID = "key_group_id";
    private SubscribeGroup mSubscribeGroup;

    public static void open(Activity activity, long id) {
        Intent it = new Intent(activity, GroupModifyNameActivity.class);
        it.putExtra(kKeyGroupID, id);
        activity.startActivity(it);
    }

    @Override
    protected void initViewVisibleAndOthers() {
        // Input is capped at 10 characters, the same limit that group creation enforces.
        etInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        etInput.setSingleLine();
        etInput.setText(mSubscribeGroup.getName());
        // Puts the cursor after the prefilled name.
        etInput.setSelection(etInput.length());
        tvDesc.setVisibility(View.GONE);
    }

    @Override
    protected void trySubmit(String input) {
        // Surrounding spaces are dropped, so a name made only of spaces counts as empty.
        String name = input.trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showLENGTH_SHORT("分组名称不能为空哦");
        } else {
            // An unchanged name closes the screen without sending a request.
            if (name.equals(mSubscribeGroup.getName())) {
                finish();
            } else {
                // Duplicate names are rejected across all groups; the current group's own name was
                // already handled above.
                if (AppInstances.getSubscribeGroupManager().hasGroupWithName(name)) {
                    ToastUtil.showLENGTH_SHORT("分组名重复");
                } else {
                    SDProgressHUD.showProgressHUB(GroupModifyNameActivity.this, true);
                    mSubscribeGroup.modifyName(name, new CommonListener() {
                        @Override
                        public void onFinish(boolean res, String tips) {
                            SDProgressHUD.dismiss(GroupModifyNameActivity.this);
                            // The screen closes only after a successful rename; on failure the tip
                            // is shown and the input stays for another try.
                            if (res) {
                                GroupModifyNameActivity.this.finish();
                            } else {
                                ToastUtil.showLENGTH_SHORT(tips);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {

    }

    @Override
    protected boolean initData() {
        _title = "设置名称";
        _nextText = "完成";
        // A missing extra reads as 0. The result is false when no group has the id, and
        // initViewVisibleAndOthers reads the group's name without a check.
        long gid = getIntent().getExtras().getLong(kKeyGroupID);
        mSubscribeGroup = AppInstances.getSubscribeGroupManager().getGroupByGid(gid);
        return mSubscribeGroup != null;
    }
}
