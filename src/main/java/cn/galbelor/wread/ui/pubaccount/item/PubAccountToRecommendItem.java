/*
 * An account item variant whose ivSubscribeState icon acts as a recommend button. Tapping it posts
 * a kPubAccountItemClickRecommend MessageEvent carrying the bound account on the default EventBus,
 * while every other click goes to the parent's handling. The skin mode picks day or night
 * recommend drawables for the icon.
 */
package cn.galbelor.wread.ui.pubaccount.item;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.utils.MessageEvent;

import de.greenrobot.event.EventBus;

public class PubAccountToRecommendItem extends PubAccountCommonItem {
    private ImageView ivSubscribeState;//显示推荐图标

    public PubAccountToRecommendItem(Context context, PubAccountFrom from) {
        super(context, from);
        init();
    }

    private void init() {
        // Same view id the subscribe item uses, shown here as a recommend icon.
        ivSubscribeState=(ImageView)findViewById(R.id.ivSubscribeState);
    }

    @Override
    public void setSkinMode() {
        super.setSkinMode();
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
            ivSubscribeState.setImageResource(R.drawable.recommend_selector);
        } else {
            ivSubscribeState.setImageResource(R.drawable.recommend_selector_night);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSubscribeState:
                MessageEvent msg = new MessageEvent(MessageEvent.MessageEventType.kPubAccountItemClickRecommend);
                msg.setData(mPubAccount);
                // Whoever listens on the default bus acts on the account; this item changes no
                // state of its own.
                EventBus.getDefault().post(msg);
                break;
            default:
                // Clicks on any other view keep the parent's behaviour.
                super.onClick(v);
                break;
        }
    }
}
