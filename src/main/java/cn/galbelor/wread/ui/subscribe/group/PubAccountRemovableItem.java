/*
 * A subscribed-account row for a group screen whose flag icon works as a remove button. setData
 * binds the row to a group and an account, and shows or hides the icon. A click removes the bound
 * account from the bound group only while the network is connected. setSkinMode picks the day or
 * night remove icon.
 */
package cn.galbelor.wread.ui.subscribe.group;

import android.content.Context;
import android.view.View;

import cn.cydevex.netlib.Util;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroup;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.subscribe.SubscribePubAccountItem;

public class PubAccountRemovableItem extends SubscribePubAccountItem
{

    private SubscribeGroup mGroup;
    private Context mContext;

    public PubAccountRemovableItem(Context context)
    {
        super(context);
        mContext = context;
        // The listener is set once, but it reads mGroup and mPubAccount when the click happens, so
        // it acts on whatever setData bound last. setData must run before the icon can be clicked,
        // so that mGroup is set.
        ivFlag.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When offline, only a toast is shown; nothing is removed and no analytics event
                // is sent.
                if(!Util.isNetWorkConnected(mContext)) {
                    ToastUtil.showLENGTH_SHORT("网络不给力哦~");
                } else {
                    mGroup.removePubAccount(mPubAccount);
                    UMAnalyticsHelper.reportEvent(mContext, "group", "分组内_删除公众号事件(真正删除为准)");
                }
            }
        });
    }

    public void setData(SubscribeGroup group, PubAccountBaseInfo pubAccount, boolean isLast, boolean showRemove)
    {
        super.setData(pubAccount, isLast);
        mGroup = group;
        // When showRemove is false the icon is GONE, so it takes no space and cannot be clicked.
        if (showRemove) {
            ivFlag.setVisibility(VISIBLE);
        } else {
            ivFlag.setVisibility(GONE);
        }
    }

    @Override
    public void setSkinMode()
    {
        super.setSkinMode();
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
            ivFlag.setBackgroundResource(R.drawable.icon_remove);
        } else {
            ivFlag.setBackgroundResource(R.drawable.icon_remove_night);
        }
    }
}
