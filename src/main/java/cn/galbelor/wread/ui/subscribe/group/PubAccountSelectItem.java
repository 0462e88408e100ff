/*
 * A subscribed-account row whose flag icon is always visible and shows one of three selection
 * states: not selectable, selected or unselected. Each state has a day and a night drawable.
 * setData stores the state and redraws right away through setSkinMode, so the icon always matches
 * the last status that was passed in.
 */
package cn.galbelor.wread.ui.subscribe.group;

import android.content.Context;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.ui.subscribe.SubscribePubAccountItem;

public class PubAccountSelectItem extends SubscribePubAccountItem
{

    /**
     * The three states map one to one onto the icons chosen in setSkinMode.
     */
    public enum SelectStatus {
        kNoSelectable, // 无法选择
        kSelected , // 选中
        kUnselected // 未选中，可以选中

    }
    /**
     * Null until setData runs; while it is null, none of the branches in setSkinMode match and no
     * icon is set.
     */
    SelectStatus mSelectStatus;

    public PubAccountSelectItem(Context context)
    {
        super(context);
        ivFlag.setVisibility(VISIBLE);
    }

    public void setData(PubAccountBaseInfo pubAccount, boolean isLast, SelectStatus selectStatus)
    {
        super.setData(pubAccount, isLast);
        mSelectStatus = selectStatus;
        // Redrawn here as well, because the icon depends on the new status and not only on a
        // change of skin.
        setSkinMode();
    }

    @Override
    public void setSkinMode()
    {
        super.setSkinMode();
        // Three statuses times two skin modes select one of six drawables; the night branch
        // mirrors the day branch with the _night variants.
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
            if (SelectStatus.kNoSelectable == mSelectStatus) {
                ivFlag.setBackgroundResource(R.drawable.icon_no_selectable);
            } else if (SelectStatus.kSelected == mSelectStatus) {
                ivFlag.setBackgroundResource(R.drawable.icon_selected);
            } else if (SelectStatus.kUnselected == mSelectStatus) {
                ivFlag.setBackgroundResource(R.drawable.icon_unselected);
            }
        } else {
            if (SelectStatus.kNoSelectable == mSelectStatus) {
                ivFlag.setBackgroundResource(R.drawable.icon_no_selectable_night);
            } else if (SelectStatus.kSelected == mSelectStatus) {
                ivFlag.setBackgroundResource(R.drawable.icon_selected_night);
            } else if (SelectStatus.kUnselected == mSelectStatus) {
                ivFlag.setBackgroundResource(R.drawable.icon_unselected_night);
            }
        }
    }
}
