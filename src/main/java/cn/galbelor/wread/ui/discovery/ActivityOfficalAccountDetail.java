/*
 * Shows one official account: a header with name, subscriber count, brief, cover and a follow
 * toggle above the account's paginated article list, plus a share sheet. The account arrives
 * through the static sBaseInfo set by open, and initData copies it and builds the article list,
 * follow manager and share listener. The setup hooks then depend on order: getQueryListView
 * creates the list view whose inflated header getViews reads, and initViews fills those views from
 * what initData stored. Follow toggles and share picks call the managers and report analytics
 * events.
 */
package cn.galbelor.wread.ui.discovery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.OfficialAccountBaseInfo;
import cn.galbelor.wread.background.discovery.OfficalAccountArticleList;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.manager.FollowListManager;
import cn.galbelor.wread.background.utils.SocialShareManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityQueryListViewContainer;
import cn.galbelor.wread.ui.widget.NavigationBar;
import cn.galbelor.wread.ui.widget.PictureView;
import cn.galbelor.wread.ui.widget.QueryListView;
import cn.galbelor.wread.ui.widget.SDEditSheet;
import cn.galbelor.wread.ui.widget.SDEditSheetNight;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class ActivityOfficalAccountDetail extends ActivityQueryListViewContainer implements
        View.OnClickListener, SDEditSheet.OnEditItemSelectedListener {

    /**
     * Tags for the share items; initSheet assigns them and onEditItemSelected switches on them.
     */
    private final int TAG_WX = 1;
    private final int TAG_CIRCLE = 2;
    private final int TAG_SINA = 3;
    private final int TAG_QZONE = 4;
    /**
     * The account ID is appended to this to build the shared link.
     */
    private final String URL_SHARE_ACCOUNT = "http://s.share-host.example/user.html?id=";

    private OfficalAccountArticleList _officalAccountArticleList;
    /**
     * Handoff slot from open to initData instead of an Intent extra; open overwrites it, so the
     * screen shows the account passed most recently, and initData returns false while it is null.
     */
    private static OfficialAccountBaseInfo sBaseInfo = null;
    private OfficialAccountBaseInfo _baseInfo = null;
    private OfficialAccountArticleListView listView = null;

    /**
     * Stores the account before starting the activity so initData, which runs later, can find it.
     */
    public static void open(Context context, OfficialAccountBaseInfo accountBaseInfo) {
        sBaseInfo = accountBaseInfo;
        Intent intent = new Intent(context, ActivityOfficalAccountDetail.class);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventSubjectDetail, UMAnalyticsHelper.kTagSubjectDetailEnter);
    }

    @Override
    protected boolean initData() {
        // Everything initViews and the share code read is set only in this branch.
        if (sBaseInfo != null) {
            _baseInfo = sBaseInfo;
            _officalAccountArticleList = new OfficalAccountArticleList(_baseInfo._id, false);

            _attsManager = AppInstances.getFollowListManager();

            _socialShareManager = AppInstances.getsSocialShareManager();

            //关闭友盟自带的分享提示
            _socialShareManager.mController.getConfig().closeToast();
            _snsPostListener = new SocializeListeners.SnsPostListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                    // Code 200 shows a success toast, 40000 shows nothing, and any other code
                    // shows a failure toast.
                    if (eCode == 200) {
                        ToastUtil.showLENGTH_SHORT("分享成功");
                    } else if (eCode != 40000) {
                        ToastUtil.showLENGTH_SHORT("分享失败");
                    }
                }
            };

            return true;
        }

        return false;
    }

    private NavigationBar navigationBar;
    private View viewAccountInfo = null;
    private TextView tvName = null;
    private TextView tvFollowNum = null;
    private TextView tvBrief = null;
    private ImageView viewFavorState = null;
    private PictureView officialAccountCover = null;
    private FollowListManager _attsManager = null;
    private View lineSplit;
    private View coverBg;

    @Override
    protected void getViews() {
        super.getViews();
        navigationBar = (NavigationBar) findViewById(R.id.navBar);

        // Needs getQueryListView to have run: listView is created there, and its header view stays
        // null until setListHeaderAndFooter inflates it, so otherwise this dereferences null.
        viewAccountInfo = listView.getViewAccountInfo();
        tvName = (TextView) viewAccountInfo
                .findViewById(R.id.textArticleTitle);
        tvFollowNum = (TextView) viewAccountInfo
                .findViewById(R.id.textOrderCount);
        tvBrief = (TextView) viewAccountInfo.findViewById(R.id.tvPTime);
        viewFavorState = (ImageView) viewAccountInfo.findViewById(R.id.viewFavorState);
        officialAccountCover = (PictureView) viewAccountInfo.findViewById(R.id.officialAccountCover);
        lineSplit = viewAccountInfo.findViewById(R.id.line_split);
        coverBg = viewAccountInfo.findViewById(R.id.coverBg);
        // Both sheets are built here but filled in initSheet, so initViews must come after
        // getViews.
        sheet = new SDEditSheet(this, this, "分享给好友");
        sheetNight = new SDEditSheetNight(this,this,"分享给好友");
    }

    @Override
    protected void initViews() {
        super.initViews();
        initSheet();
        // Prefixing an empty string makes a null name display as the text "null".
        tvName.setText("" + _baseInfo._name);
        tvFollowNum.setText("订阅 " + _baseInfo._subsCount);
        tvBrief.setText(_baseInfo._brief);
        officialAccountCover.setData(_baseInfo.getCover(), ImageView.ScaleType.CENTER_CROP, true);
        // Selected means followed; onClickViewFollowState reads this to choose subscribe or
        // unsubscribe.
        viewFavorState.setSelected(_attsManager.containValue(_baseInfo._id));
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        // The right view must carry the vgNavbarRight id for onClick to route its taps to sharing.
        navigationBar.getRightView().setOnClickListener(this);
        viewFavorState.setOnClickListener(this);
    }

    private SocializeListeners.SnsPostListener _snsPostListener;

    @Override
    protected QueryListView getQueryListView() {
        // Kept in a field because getViews, initQueryListView and refresh all use this same
        // instance.
        listView = new OfficialAccountArticleListView(this);
        return listView;
    }

    private SDEditSheet sheet = null;
    private SDEditSheetNight sheetNight = null;

    /**
     * Both sheets get the same four items in the same order, differing only in day or night icons;
     * only the last item passes true as the final argument.
     */
    private void initSheet() {
        sheet.addEditItem("微信朋友圈", R.drawable.wx_circle_logo, TAG_CIRCLE, false);
        sheet.addEditItem("微信好友", R.drawable.wx_logo, TAG_WX, false);
        sheet.addEditItem("新浪微博", R.drawable.sina_logo, TAG_SINA, false);
        sheet.addEditItem("QQ空间", R.drawable.qzone_logo, TAG_QZONE, true);

        sheetNight.addEditItem("微信朋友圈", R.drawable.wx_circle_logo_night, TAG_CIRCLE, false);
        sheetNight.addEditItem("微信好友", R.drawable.wx_logo_night, TAG_WX, false);
        sheetNight.addEditItem("新浪微博", R.drawable.sina_logo_night, TAG_SINA, false);
        sheetNight.addEditItem("QQ空间", R.drawable.qzone_logo_night, TAG_QZONE, true);
    }

    private SocialShareManager _socialShareManager = null;

    @Override
    public void onClick(View v) {
        // The superclass handler runs first; only the share button and the follow toggle are
        // handled here, other ids fall through.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.vgNavbarRight:
                doShareOfficialAccount();
                break;
            case R.id.viewFavorState:
                onClickViewFollowState();
                break;
        }
    }

    private void doShareOfficialAccount() {
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventSubjectDetail, UMAnalyticsHelper.kTagSubjectDetailShareButton);
        // Shows the sheet styled for the current skin; onBackPressed checks the mode again to know
        // which one to dismiss.
        if (_appAttriManager.getCurrentSkinMode() == AppAttriManager.SkinModeType.Night) {
            sheetNight.show();
        } else {
            sheet.show();
        }
    }

    private void onClickViewFollowState() {
        // Both branches below assign a real tag before it is reported.
        String tag = "";

        // The request direction comes from the toggle's current look. The toggle flips only in the
        // callback once the manager reports success; on failure its message is toasted and the
        // state stays.
        if (viewFavorState.isSelected()) {
            tag = UMAnalyticsHelper.kTagSubjectDetailUnSubscription;
            _attsManager.cancelFocus(_baseInfo, new FollowListManager.FollowTaskListener() {
                @Override
                public void result(boolean succ, String errMessage) {
                    if (succ) {
                        viewFavorState.setSelected(false);
                    } else {
                        ToastUtil.showLENGTH_SHORT(errMessage);
                    }
                }
            });
        } else {
            tag = UMAnalyticsHelper.kTagSubjectDetailSubscription;
            _attsManager.fouces(_baseInfo, new FollowListManager.FollowTaskListener() {
                @Override
                public void result(boolean succ, String errMessage) {
                    if (succ) {
                        viewFavorState.setSelected(true);
                    } else {
                        ToastUtil.showLENGTH_SHORT(errMessage);
                    }
                }
            });
        }

        // Reported as soon as the request is issued, before its result, so it counts attempts
        // rather than completed changes.
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventSubjectDetail, tag);
    }

    @Override
    protected String setTitle() {
        // Reads _baseInfo, so initData must have succeeded first.
        return _baseInfo._name;
    }

    @Override
    protected void initQueryListView() {
        // Binds the list view to the account's article list created in initData.
        listView.init(false, _officalAccountArticleList);
    }

    @Override
    protected void refresh() {
        listView.refresh();
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
        // Any mode other than Day gets the night palette; the two gray text colors swap roles
        // between the name and the secondary texts.
        if (mode == AppAttriManager.SkinModeType.Day) {
            viewAccountInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_item_click_selector));
            tvName.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            tvFollowNum.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            tvBrief.setTextColor(getResources().getColor(R.color.text_color_gray_80));

            lineSplit.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            viewFavorState.setImageDrawable(getResources().getDrawable(R.drawable.favor_state_selector));
            coverBg.setBackgroundResource(R.drawable.cover_bg);
            navigationBar.setRightImageView(getResources().getDrawable(R.drawable.pic_share));
        } else {
            viewAccountInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_click_selector_night));
            tvName.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            tvFollowNum.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            tvBrief.setTextColor(getResources().getColor(R.color.text_color_gray_50));

            lineSplit.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
            viewFavorState.setImageDrawable(getResources().getDrawable(R.drawable.favor_state_selector_night));
            coverBg.setBackgroundResource(R.drawable.cover_bg_night);
            navigationBar.setRightImageView(getResources().getDrawable(R.drawable.pic_share_night));
        }
    }

    @Override
    public void onEditItemSelected(int tag) {
        String tagEvent = "";
        // E.g. account ID 1024 gives the base share URL followed by 1024.
        String targetUrl = URL_SHARE_ACCOUNT + _baseInfo._id;

        // Uses the cover only if its bitmap is already available, otherwise the bundled share
        // logo.
        Bitmap bitmap = _baseInfo.getCover().getBitmap();
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
        }
        // Set before any post, so every platform below shares the same title, brief, image and
        // link.
        _socialShareManager.setShareImageAndTextData(this, "微读", _baseInfo._brief, bitmap, targetUrl);

        // An unknown tag posts nothing and reports the event with an empty tag.
        switch (tag) {
            case TAG_CIRCLE: {
                _socialShareManager.mController.postShare(this,
                        SHARE_MEDIA.WEIXIN_CIRCLE, _snsPostListener);

                tagEvent = UMAnalyticsHelper.kTagSubjectDetailShareWechatTimeline;
                break;
            }
            case TAG_WX: {
                _socialShareManager.mController.postShare(this,
                        SHARE_MEDIA.WEIXIN, _snsPostListener);

                tagEvent = UMAnalyticsHelper.kTagSubjectDetailShareWechatSession;
                break;
            }
            case TAG_SINA: {
                _socialShareManager.mController.postShare(this,
                        SHARE_MEDIA.SINA, _snsPostListener);

                tagEvent = UMAnalyticsHelper.kTagSubjectDetailShareWeibo;
                break;
            }
            case TAG_QZONE: {
                _socialShareManager.mController.postShare(this,
                        SHARE_MEDIA.QZONE, _snsPostListener);

                tagEvent = UMAnalyticsHelper.kTagSubjectDetailShareQzone;
                break;
            }
        }

        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventSubjectDetail, tagEvent);
    }

    @Override
    public void onBackPressed() {
        // Picks the sheet for the current skin mode; if it is showing, Back only dismisses it and
        // the activity stays open.
        if (AppInstances.getAppAttriManager().getCurrentSkinMode() == AppAttriManager.SkinModeType.Day) {
            if (sheet != null && sheet.isShowing()) {
                sheet.dismiss();
                return;
            }
        } else {
            if (sheetNight != null && sheetNight.isShowing()) {
                sheetNight.dismiss();
                return;
            }
        }
        super.onBackPressed();
    }
}
