/*
 * List row that adds a split line and an optional last-item line to the subscribe row, and opens
 * the account's detail screen when the row is tapped. setDataAndSkinMode binds the account, shows
 * or hides the last-item line, then reapplies the skin, returning this for chaining.
 */
package cn.galbelor.wread.ui.pubaccount.item;

import android.content.Context;
import android.view.View;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.ui.pubaccount.detail.ActivityPubAccountDetail;

public class PubAccountCommonItem extends PubAccountSubscribeItem {
    private View line_split;
    private View lastItemLine;

    public PubAccountCommonItem(Context context, PubAccountFrom from) {
        this(context, R.layout.view_official_account_list_item, from);
    }

    /**
     * The layout id lets subclasses use their own layout, which must still contain line_split,
     * lastItemLine and layoutItem.
     */
    public PubAccountCommonItem(Context context,int layoutId , PubAccountFrom from) {
        super(context, layoutId, from);

        init();
    }

    private void init()
    {
        line_split = findViewById(R.id.line_split);
        lastItemLine = findViewById(R.id.lastItemLine);

        View layoutItem = findViewById(R.id.layoutItem);
        // Row taps come to this class's onClick. Any other id falls through to the superclass
        // handler.
        layoutItem.setOnClickListener(this);
    }

    public PubAccountCommonItem setDataAndSkinMode(PubAccountBaseInfo pubAccount, boolean lastItem)
    {
        setData(pubAccount);

        // 当前列表，item是列表的最后一个时，需要显示特定背景色的线条
        lastItemLine.setVisibility(lastItem ? View.VISIBLE : View.GONE);

        // The skin is applied after binding, and the call dispatches to any subclass override,
        // which may read fields the subclass set before calling this method.
        setSkinMode();

        return this;
    }

    @Override
    public void setSkinMode()
    {
        super.setSkinMode();

        if (AppInstances.getAppAttriManager().currentSkinIsDayMode())
        {
            // Both lines get the same divider color for the current skin.
            line_split.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            lastItemLine.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
        }
        else
        {
            line_split.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
            lastItemLine.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.layoutItem:
                // mFrom comes from the superclass and is passed on so the detail screen knows
                // where the account was opened from.
                ActivityPubAccountDetail.open(mContext, mPubAccount, mFrom);
                break;

            default:
                super.onClick(v);
                break;
        }
    }
}
