/*
 * Renders one official-account row and lets the user follow or unfollow that account in place.
 * setData stores the account, loads its cover, and shows its name, brief and subscriber count. It
 * then either hides the follow button or selects it according to whether FollowListManager already
 * holds the account id. A tap on the button asks FollowListManager to follow or unfollow. On
 * success the callback adjusts the stored count and the button state; on failure it shows the
 * error as a toast. Each tap also reports an analytics event under the event id given at
 * construction, and getTag returns the stored account for list click handlers.
 */
package cn.galbelor.wread.ui.view;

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
import cn.galbelor.wread.background.manager.FollowListManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.widget.PictureView;

public class OfficialAccountListItem extends LinearLayout implements Clearable, View.OnClickListener {
    private PictureView viewAlbumCover;
    private TextView textAlbumName;
    private TextView textFavorCount;
    private ImageView viewFavorState;
    private FollowListManager _attsManager;
    private LinearLayout linearItem;
    private TextView textBreif;
    private OfficialAccountBaseInfo _officialAccount;

    private View coverBg;

    private View line_split;
    /**
     * The analytics event id is fixed at construction; it is reported as the event name and
     * decides which subscribe or unsubscribe tag a tap uses.
     */
    private String _eventId;
    private Context _context;



    public OfficialAccountListItem(Context context, String eventId) {
        super(context);
        _context = context;
        _eventId = eventId;

        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_official_account_list_item, this);


        coverBg = findViewById(R.id.coverBg);
        viewAlbumCover = (PictureView) findViewById(R.id.officialAccountCover);
        textAlbumName = (TextView) findViewById(R.id.textArticleTitle);
        textFavorCount = (TextView) findViewById(R.id.textOrderCount);
        textBreif = (TextView) findViewById(R.id.tvPTime);

        viewFavorState = (ImageView) findViewById(R.id.viewFavorState);
        linearItem = (LinearLayout) findViewById(R.id.linear_item);
        line_split = findViewById(R.id.line_split);

        // Only the follow button is wired to onClick, so the switch there only has to handle this
        // one id.
        viewFavorState.setOnClickListener(this);

        _attsManager = AppInstances.getFollowListManager();


        // The skin is applied after every view has been looked up, since it sets colours and
        // images on those views.
        setSkinMode();
    }

    public void setData(OfficialAccountBaseInfo officialAccount,boolean showFollow) {
        _officialAccount = officialAccount;
        viewAlbumCover.setData(officialAccount.getCover(), ImageView.ScaleType.CENTER_CROP, true);

        textAlbumName.setText(_officialAccount._name);
        textBreif.setText(_officialAccount._brief);
        updateFavorCount();

        if (showFollow) {
            // The button's selected state mirrors whether the account is followed, and
            // onClickViewFollowState reads it to choose between follow and unfollow.
            viewFavorState.setSelected(_attsManager.containValue(_officialAccount._id));
        } else {
            // With showFollow false, the button is removed from the layout rather than only made
            // invisible.
            viewFavorState.setVisibility(View.GONE);
        }
    }

    private void updateFavorCount() {
        // The count comes from the stored account, which the follow callbacks change locally. For
        // example, an account with 12 subscribers shows the label with 12, and a successful follow
        // turns it into 13 without a reload.
        textFavorCount.setText("订阅 " + _officialAccount._subsCount);
    }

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
        }
    }

    private void onClickViewFollowState() {
        String tag = "";

        // The button's selected state, not a fresh query to FollowListManager, decides the
        // direction: selected means the account is already followed, so this branch unfollows.
        if (viewFavorState.isSelected()) {
            // Event ids other than the subject-list and discovery-search ones leave the tag empty,
            // and the event is still reported with that empty tag.
            if (UMAnalyticsHelper.kEventSubjectlist.equals(_eventId)) {
                tag = UMAnalyticsHelper.kTagSubjectlistUnSubscription;
            } else if (UMAnalyticsHelper.kEventDiscoverySearch.equals(_eventId)) {
                tag = UMAnalyticsHelper.kTagDiscoverySearchUnSubscription;
            }

            // The callback changes the count and the button only when succ is true, so a failed
            // request leaves the row as it was, apart from the toast.
            _attsManager.cancelFocus(_officialAccount, new FollowListManager.FollowTaskListener() {
                @Override
                public void result(boolean succ, String errMessage) {
                    if (succ) {
                        --_officialAccount._subsCount;
                        updateFavorCount();
                        viewFavorState.setSelected(false);
                    } else {
                        ToastUtil.showLENGTH_SHORT(errMessage);
                    }
                }
            });
        } else {
            if (UMAnalyticsHelper.kEventSubjectlist.equals(_eventId)) {
                tag = UMAnalyticsHelper.kTagSubjectlistSubscription;
            } else if (UMAnalyticsHelper.kEventDiscoverySearch.equals(_eventId)) {
                tag = UMAnalyticsHelper.kTagDiscoverySearchSubscription;
            }
            _attsManager.fouces(_officialAccount, new FollowListManager.FollowTaskListener() {
                @Override
                public void result(boolean succ, String errMessage) {
                    if (succ) {
                        ++_officialAccount._subsCount;
                        updateFavorCount();
                        viewFavorState.setSelected(true);
                    } else {
                        ToastUtil.showLENGTH_SHORT(errMessage);
                    }
                }
            });
        }

        // The event is reported right after the request is issued, so it records the tap whether
        // or not the follow change later succeeds.
        UMAnalyticsHelper.reportEvent(_context, _eventId, tag);
    }

    @Override
    public void clear() {
        // Only the cover picture is released; the stored account and the text fields keep their
        // values.
        viewAlbumCover.clear();
    }

    public void setSkinMode() {

        if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
            textAlbumName.setTextColor(getResources().getColor(R.color.text_color_gray_22));
            line_split.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            linearItem.setBackgroundResource(R.drawable.common_item_click_selector);
            viewFavorState.setImageResource(R.drawable.favor_state_selector);
            coverBg.setBackgroundResource(R.drawable.cover_bg);
            textFavorCount.setTextColor(getResources().getColor(R.color.text_color_gray_80));
        } else {
            textAlbumName.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            line_split.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
            linearItem.setBackgroundResource(R.drawable.item_click_selector_night);
            viewFavorState.setImageResource(R.drawable.favor_state_selector_night);
            coverBg.setBackgroundResource(R.drawable.cover_bg_night);
            textFavorCount.setTextColor(getResources().getColor(R.color.text_color_gray_50));
        }
    }
}
