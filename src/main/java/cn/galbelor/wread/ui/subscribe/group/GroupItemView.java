/*
 * Row view for one subscription group, or for the ungrouped accounts when given null. It shows a
 * name, an account count and a divider styled by whether the row is last. While bound to a group,
 * it listens to that group's name and list changes to keep the text current, and it listens to
 * skin-mode changes to recolour its dividers. setData unbinds the previous group through clear
 * before binding the new one, so a recycled row stops reacting to a group it no longer shows.
 */
package cn.galbelor.wread.ui.subscribe.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroup;

public class GroupItemView extends RelativeLayout implements SubscribeGroup.OnGroupInfoChangedListener, BaseList.OnListUpdateListener, Clearable, AppAttriManager.OnChangeSkinModeListener {

    private TextView tvGroupName;
    private TextView tvPubCount;
    private View vLastDivide;
    private View vDivide;
    private Context mCtx;
    private SubscribeGroup mGroup;
    private AppAttriManager mAppAttriManager;
    private LayoutInflater inflater;

    public GroupItemView(Context context) {
        super(context);
        mCtx = context;
        commitInit();
    }

    private void commitInit() {
        mAppAttriManager = AppInstances.getAppAttriManager();
        inflater = LayoutInflater.from(mCtx);
        inflater.inflate(R.layout.item_group, this);

        tvGroupName = (TextView) findViewById(R.id.tvGroupName);
        tvPubCount = (TextView) findViewById(R.id.tvPubCount);
        vLastDivide = findViewById(R.id.vLastDivide);
        vDivide = findViewById(R.id.vDivide);

        // Registered once here; setData clears and registers again on every bind.
        mAppAttriManager.registerOnChangeSkinModeListener(this);
    }

    public void setData(SubscribeGroup group, boolean isLastItem) {
        // Drops the listeners tied to the previously bound group and to the skin manager before
        // rebinding.
        clear();
        mAppAttriManager.registerOnChangeSkinModeListener(this);
        // The tag lets list click handlers tell group rows, whose tag is a SubscribeGroup, from
        // the ungrouped row, whose tag is null.
        setTag(group);
        mGroup = group;
        if (group != null) {
            tvGroupName.setText(group.getName());
            tvPubCount.setText(Integer.toString(group.itemCount()));
        } else {
            tvGroupName.setText("未分组");
            // With no group, the count is the size of the manager's ungrouped account list at bind
            // time. No list listener is registered for this row, so its count changes only on the
            // next bind.
            final int count = AppInstances.getSubscribeGroupManager().getNoGroupPubAccounts().size();
            tvPubCount.setText(Integer.toString(count));
        }

        // The last row shows the alternate divider and hides the regular one; every other row does
        // the reverse.
        if (isLastItem) {
            vLastDivide.setVisibility(VISIBLE);
            vDivide.setVisibility(GONE);
        } else {
            vLastDivide.setVisibility(GONE);
            vDivide.setVisibility(VISIBLE);
        }

        if (group != null) {
            group.registerOnGroupInfoChangedListener(this);
            group.registerOnListUpdateListener(this);
        }

        // Applies the current skin immediately instead of waiting for the next mode change.
        changeSkinModeTo(mAppAttriManager.getCurrentSkinMode());
    }

    @Override
    public void onGroupNameChanged() {
        // Only reachable after registration on a non-null group, so mGroup is set here.
        tvGroupName.setText(mGroup.getName());
    }

    @Override
    public void clear() {
        mAppAttriManager.unregisterOnChangeSkinModeListener(this);
        if (mGroup != null) {
            mGroup.unregisterOnGroupInfoChangedListener(this);
            mGroup.unregisterOnListUpdateListener(this);
        }
    }

    @Override
    public void onListUpdate() {
        tvPubCount.setText("" + mGroup.itemCount());
    }

    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType mode) {
        if (mode == AppAttriManager.SkinModeType.Day) {
            vDivide.setBackgroundResource(R.color.divide_line_day);
            vLastDivide.setBackgroundResource(R.color.divide_line_day);
        } else {
            vDivide.setBackgroundResource(R.color.divide_line_night);
            vLastDivide.setBackgroundResource(R.color.divide_line_night);
        }
    }
}
