/*
 * Selectable row for the guide screen that asks the user to pick subjects to follow. setData binds
 * the cover, name, brief and last-row divider, and sets the check icon from the account's sub
 * flag, where 1 means selected. Tapping the row flips both the icon and the sub field on the
 * account object, then posts a select or unselect MessageEvent on the default EventBus carrying
 * that account, so listeners can keep track of the chosen set. setSkinMode applies day or night
 * colours, and clear releases the cover picture.
 */
package cn.galbelor.wread.ui.discovery.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.OfficialAccountBaseInfo;
import cn.galbelor.wread.background.utils.MessageEvent;
import cn.galbelor.wread.ui.widget.PictureView;

import de.greenrobot.event.EventBus;

/**
 *  引导关注 专题 条目
 */
public class OfficialAccountGuideListItem extends LinearLayout implements Clearable, View.OnClickListener {

    /**
     * Account bound by setData; it is returned by getTag and its sub field is changed in place
     * when the row is toggled.
     */
    private OfficialAccountBaseInfo _officialAccount;
    private String _eventId;

    private View layoutItem;
    private View coverBg;
    private PictureView viewAlbumCover;
    private TextView mTvName;
    private TextView mBRief;
    private ImageView mIvSelectState;
    private View line_split;
    private View lastItemLine;
    private RelativeLayout mRlGuideItem;

    public OfficialAccountGuideListItem(Context context, String eventId) {
        super(context);
        _eventId = eventId;
        init(context);
    }

    /**
     * Inflates into this LinearLayout itself, so the views found below are children of this row;
     * only the rlGuideItem container gets the click listener.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_official_account_guide_list_item, this);

        layoutItem = findViewById(R.id.layoutItem);
        coverBg = findViewById(R.id.coverBg);
        viewAlbumCover = (PictureView) findViewById(R.id.officialAccountCover);
        mRlGuideItem = (RelativeLayout) findViewById(R.id.rlGuideItem);
        mTvName = (TextView) findViewById(R.id.textArticleTitle);
        mBRief = (TextView) findViewById(R.id.tvBrief);
        mIvSelectState = (ImageView) findViewById(R.id.ivSelectState);

        line_split = findViewById(R.id.line_split);
        lastItemLine = findViewById(R.id.lastItemLine);
        mRlGuideItem.setOnClickListener(this);

        // Colours are applied once when the row is built; a later day/night switch only shows if
        // setSkinMode is called again.
        setSkinMode();
    }

    public void setData(OfficialAccountBaseInfo officialAccount, boolean isLast) {
        _officialAccount = officialAccount;
        viewAlbumCover.setData(officialAccount.getCover(), ImageView.ScaleType.CENTER_CROP, true);
        mTvName.setText(_officialAccount._name);
        mBRief.setText(_officialAccount._brief);
        lastItemLine.setVisibility(isLast ? VISIBLE : GONE);
        // Any sub value other than 1, such as 0, shows as unselected; onClickSelectState later
        // rewrites the flag as exactly 0 or 1.
        if (1 == _officialAccount.sub) {
            mIvSelectState.setSelected(true);
        } else {
            mIvSelectState.setSelected(false);
        }
    }

    /**
     * Overrides View.getTag, so callers get the bound account rather than anything stored with
     * setTag.
     */
    @Override
    public Object getTag() {
        return _officialAccount;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlGuideItem: // 选择按钮
                onClickSelectState();
                break;
            default:
                break;
        }
    }

    private void onClickSelectState() {
        // The icon's selected state, not the sub field, decides the direction of the toggle, so
        // both are updated together in each branch.
        if (mIvSelectState.isSelected()) { // 取消选择
            mIvSelectState.setSelected(false);
            _officialAccount.sub = 0;
            // 通知选择变化
            MessageEvent me = new MessageEvent(MessageEvent.MessageEventType.kGuideUnSelectOfficialAccount);
            // The event carries the same account object, already set to sub 0, so receivers see
            // the new state.
            me.setData(_officialAccount);
            EventBus.getDefault().post(me);
        } else { // 选择
            mIvSelectState.setSelected(true);
            _officialAccount.sub = 1;
            // 通知选择变化
            MessageEvent me = new MessageEvent(MessageEvent.MessageEventType.kGuideSelectOfficialAccount);
            // Likewise the account here already has sub 1 when the event is posted.
            me.setData(_officialAccount);
            EventBus.getDefault().post(me);
        }
    }

    @Override
    public void clear() {
        viewAlbumCover.clear();
    }

    /**
     * Both branches use the same check drawable; only the name colour, dividers, row background
     * and cover frame differ.
     */
    public void setSkinMode() { // 日夜间模式切换
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) { // 日间
            mTvName.setTextColor(getResources().getColor(R.color.text_color_gray_22));
            line_split.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            lastItemLine.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            layoutItem.setBackgroundResource(R.drawable.common_item_click_selector);
            mIvSelectState.setImageResource(R.drawable.iv_selected_selector);
            coverBg.setBackgroundResource(R.drawable.cover_bg);
        } else { // 夜间
            mTvName.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            line_split.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
            lastItemLine.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
            layoutItem.setBackgroundResource(R.drawable.item_click_selector_night);
            mIvSelectState.setImageResource(R.drawable.iv_selected_selector);
            coverBg.setBackgroundResource(R.drawable.cover_bg_night);
        }
    }
}
