/*
 * Row for subject lists and search results showing an account's cover, name, brief and subscriber
 * count, with an optional follow button. setData binds the account and, when the button is shown,
 * selects it if the subscribed-account manager already holds the account id. Tapping the button
 * asks the manager to unfollow or follow the account. Only when the callback reports success does
 * the row change the local subscriber count and the button state; otherwise the error text is
 * shown in a toast. Each tap also reports an analytics event whose tag depends on the screen the
 * row belongs to.
 */
package cn.galbelor.wread.ui.discovery.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.OfficialAccountBaseInfo;
import cn.galbelor.wread.background.manager.SubscribedAccountManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.widget.PictureView;

/**
 *  关注/专题 条目
 */
public class OfficialAccountListItem extends LinearLayout implements Clearable, View.OnClickListener {
    private Context _context;
    /**
     * Bound account; the adapter reuses rows, so this can change while a follow request is still
     * running.
     */
    private OfficialAccountBaseInfo _officialAccount;
    private SubscribedAccountManager _attsManager;
    private String _eventId;

    private View layoutItem;
    private View coverBg;
    private PictureView viewAlbumCover;
    private TextView textAlbumName;
    private TextView textFavorCount;
    private TextView textBreif;
    private ImageView viewFavorState;
    private View line_split;
    private View lastItemLine;

    public OfficialAccountListItem(Context context, String eventId) {
        super(context);
        _context = context;
        _eventId = eventId;

        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_official_account_list_item, this);

        layoutItem = findViewById(R.id.layoutItem);
        coverBg = findViewById(R.id.coverBg);
        viewAlbumCover = (PictureView) findViewById(R.id.officialAccountCover);
        textAlbumName = (TextView) findViewById(R.id.textArticleTitle);
        textFavorCount = (TextView) findViewById(R.id.textOrderCount);
        textBreif = (TextView) findViewById(R.id.tvBrief);
        viewFavorState = (ImageView) findViewById(R.id.viewFavorState);
        line_split = findViewById(R.id.line_split);
        lastItemLine = findViewById(R.id.lastItemLine);
        // Only the follow button gets a click listener here; taps on the rest of the row are left
        // to the list.
        viewFavorState.setOnClickListener(this);
        _attsManager = AppInstances.getSubscribedAccountManager();

        setSkinMode();
    }

    public void setData(OfficialAccountBaseInfo officialAccount, boolean showFollow, boolean isLast) {
        _officialAccount = officialAccount;
        viewAlbumCover.setData(officialAccount.getCover(), ImageView.ScaleType.CENTER_CROP, true);
        textAlbumName.setText(_officialAccount._name);
        textBreif.setText(_officialAccount._brief);

        updateFavorCount();

        // Follow state is read from the manager by account id rather than from the account object,
        // so it reflects subscriptions made on other screens.
        if (showFollow) {
            viewFavorState.setSelected(_attsManager.containValue(_officialAccount._id));
        } else {
            viewFavorState.setVisibility(GONE);
        }

        lastItemLine.setVisibility(isLast ? VISIBLE : GONE);
    }

    private void updateFavorCount() {
        // The label is followed by a space and the raw count, e.g. a count of 12 shows as "订阅 12".
        textFavorCount.setText("订阅 " + _officialAccount._subsCount);
    }

    /**
     * Returns the bound account, which the list's item click uses to open the detail screen.
     */
    @Override
    public Object getTag() {
        return _officialAccount;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.viewFavorState:
                onClickViewFollowState();
                break;
            default:
                break;
        }
    }

    private void onClickViewFollowState() {
        String tag = "";
        // The button's current selected state decides whether this tap unfollows or follows.
        if (viewFavorState.isSelected()) { // 取消订阅
            // The tag depends on the screen id given at construction; any other id leaves tag at
            // its starting value.
            if (UMAnalyticsHelper.kEventSubjectlist.equals(_eventId)) {
                tag = UMAnalyticsHelper.kTagSubjectlistUnSubscription;
            } else if (UMAnalyticsHelper.kEventDiscoverySearch.equals(_eventId)) {
                tag = UMAnalyticsHelper.kTagDiscoverySearchUnSubscription;
            }

            // The tapped account is captured so the callback updates that account even if the row
            // has been rebound meanwhile; the row's views change only if it still shows the same
            // account.
            final OfficialAccountBaseInfo account = _officialAccount;
            _attsManager.cancelFocus(account, new SubscribedAccountManager.FollowTaskListener() {
                @Override
                public void result(boolean succ, String errMsg) {
                    if (succ) {
                        // The count drops only after the manager reports success, e.g. 12 becomes
                        // 11.
                        account._subsCount--;
                        if (account == _officialAccount) {
                            updateFavorCount();
                            viewFavorState.setSelected(false);
                        }
                    } else {
                        ToastUtil.showLENGTH_SHORT(errMsg);
                    }
                }
            });
        } else { // 订阅
            if (UMAnalyticsHelper.kEventSubjectlist.equals(_eventId)) {
                tag = UMAnalyticsHelper.kTagSubjectlistSubscription;
            } else if (UMAnalyticsHelper.kEventDiscoverySearch.equals(_eventId)) {
                tag = UMAnalyticsHelper.kTagDiscoverySearchSubscription;
            }

            // On success the count of the bound account rises by one, e.g. 12 becomes 13, and the
            // button shows as followed.
            _attsManager.fouces(_officialAccount, new SubscribedAccountManager.FollowTaskListener() {
                @Override
                public void result(boolean succ, String errMsg) {
                    if (succ) {
                        _officialAccount._subsCount++;
                        updateFavorCount();
                        viewFavorState.setSelected(true);
                    } else {
                        ToastUtil.showLENGTH_SHORT(errMsg);
                    }
                }
            });
        }
        // 友盟统计
        UMAnalyticsHelper.reportEvent(_context, _eventId, tag);
    }

    @Override
    public void clear() {
        viewAlbumCover.clear();
    }

    /**
     * Besides text, divider and background colours, each skin picks its own follow drawable and
     * subscriber-count colour.
     */
    public void setSkinMode() { // 日夜间模式切换
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) { // 日间
            textAlbumName.setTextColor(getResources().getColor(R.color.text_color_gray_22));
            line_split.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            lastItemLine.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            layoutItem.setBackgroundResource(R.drawable.common_item_click_selector);
            viewFavorState.setImageResource(R.drawable.favor_state_selector);
            coverBg.setBackgroundResource(R.drawable.cover_bg);
            textFavorCount.setTextColor(getResources().getColor(R.color.text_color_gray_80));
        } else { // 夜间
            textAlbumName.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            line_split.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
            lastItemLine.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
            layoutItem.setBackgroundResource(R.drawable.item_click_selector_night);
            viewFavorState.setImageResource(R.drawable.favor_state_selector_night);
            coverBg.setBackgroundResource(R.drawable.cover_bg_night);
            textFavorCount.setTextColor(getResources().getColor(R.color.text_color_gray_50));
        }
    }

}
