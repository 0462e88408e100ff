/*
 * Row in the guide's account list that the user taps to pick or unpick an account.
 * setDataAndSkinMode binds the account, adds top spacing to the first row, hides the split line on
 * the last row and sets the select icon from the account's sub flag. A tap flips both the icon and
 * sub and posts a select or unselect message carrying the account on the EventBus.
 */
package cn.galbelor.wread.ui.pubaccount.item;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.cydevex.util.AndroidPlatformUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.utils.MessageEvent;

import de.greenrobot.event.EventBus;

/**
 * 引导页中，公众号列表的Item（点击选择区域，设置选中状态）
 */
public class PubAccountGuideListItem extends PubAccountBaseItem implements View.OnClickListener {

    private RelativeLayout mRlGuideItem;
    private ImageView mIvSelectState;
    private View line_split;

    public PubAccountGuideListItem(Context context) {
        super(context, R.layout.view_official_account_guide_list_item);

        init();
    }

    private void init() {
        mRlGuideItem = (RelativeLayout) findViewById(R.id.rlGuideItem);
        mIvSelectState = (ImageView) findViewById(R.id.ivSelectState);
        line_split = findViewById(R.id.line_split);
        mRlGuideItem.setOnClickListener(this);
    }

    /**
     * Returns this so creation and binding can be chained in one expression.
     */
    public PubAccountGuideListItem setDataAndSkinMode(PubAccountBaseInfo pubAccount, boolean lastItem, boolean isFirst) {
        setData(pubAccount);
        
        //第一个item的顶部留5dp空隙
        if (isFirst) {
            // The dp value is converted with the application context, not the row's own context.
            int space = AndroidPlatformUtil.dpToPx(5, AppController.instance());
            // setPadding replaces all four values, so the left, right and bottom padding become 0.
            mRlGuideItem.setPadding(0, space, 0, 0);
        }

        // 列表最后一个item不显示分割线
        line_split.setVisibility(lastItem ? View.GONE : View.VISIBLE);

        //设置列表"选中" 状态
        if (1 == pubAccount.sub) {
            mIvSelectState.setSelected(true);
        } else {
            mIvSelectState.setSelected(false);
        }

        setSkinMode();

        return this;
    }

    @Override
    public void onClick(View v) {
        // Only the rlGuideItem area reacts. Other views are ignored.
        switch (v.getId()) {
        case R.id.rlGuideItem:
            onClickSelectState();
            break;

        default:
            break;
        }
    }


    /**
     * 点击"选中"区域，selectState图标2种的切换
     */
    private void onClickSelectState() {
        // The toggle reads the icon's selected flag, so it relies on setDataAndSkinMode having
        // matched the icon to sub. Subscribers receive the same account object with sub already
        // updated.
        if (mIvSelectState.isSelected()) {
            mIvSelectState.setSelected(false);
            mPubAccount.sub = 0;

            //发送引导 “取消选中”的消息
            MessageEvent messageEvent = new MessageEvent(MessageEvent.MessageEventType.kGuideUnSelectOfficialAccount);
            messageEvent.setData(mPubAccount);
            EventBus.getDefault().post(messageEvent);
        } else {
            mIvSelectState.setSelected(true);
            mPubAccount.sub = 1;

            //发送引导 “选中公众号”的消息
            MessageEvent messageEvent = new MessageEvent(MessageEvent.MessageEventType.kGuideSelectOfficialAccount);
            messageEvent.setData(mPubAccount);
            EventBus.getDefault().post(messageEvent);
        }
    }

    @Override
    public void setSkinMode() {
        super.setSkinMode();

        if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
            line_split.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            // The same selector is used in both skins, and it picks its image from the view's
            // selected state. Only the split line color depends on the skin.
            mIvSelectState.setImageResource(R.drawable.iv_selected_selector);
        } else {
            line_split.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
            mIvSelectState.setImageResource(R.drawable.iv_selected_selector);
        }
    }
}
