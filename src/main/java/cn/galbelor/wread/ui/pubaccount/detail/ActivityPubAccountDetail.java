/*
 * Shows a public account's header (name, account ID, subscriber count, brief, cover, subscribe
 * toggle) above a list of its articles, and handles subscribing, unsubscribing, copying the
 * account ID, recommending and sharing. The caller passes the account through open(), which parks
 * it in a static map and sends only an integer key and the source in the Intent. initData() takes
 * the account back out of that map and builds the article list and subscription manager. The views
 * and listeners are then wired to those objects. onCreate() then asks the server for fresh details
 * and redraws the header in place. Unsubscribing is started by an EventBus message, and only the
 * resumed instance acts on it.
 */
package cn.galbelor.wread.ui.pubaccount.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.CommonListener;
import cn.cydevex.data.list.IQueryList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.discovery.PubAccountArticleList;
import cn.galbelor.wread.background.discovery.recommend.PubAccountRecommendChecker;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.subscribe.SubscribedAccountManager;
import cn.galbelor.wread.background.utils.MessageEvent;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.common.ActivityQueryListViewContainer;
import cn.galbelor.wread.ui.discovery.FragmentRecommend;
import cn.galbelor.wread.ui.discovery.recommend.RecommendPubAccountActivity;
import cn.galbelor.wread.ui.pubaccount.PubAccountArticleListView;
import cn.galbelor.wread.ui.utils.ShareHelper;
import cn.galbelor.wread.ui.widget.NavigationBar;
import cn.galbelor.wread.ui.widget.PubAccountCoverView;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公众号详情
 */
public class ActivityPubAccountDetail
        extends ActivityQueryListViewContainer
        implements IQueryList.OnQueryFinishListener ,View.OnClickListener{
    /**
     * Header view supplied by the article list view. Every header widget below is looked up inside
     * it, not in the activity layout.
     */
    private View viewAccountInfo;
    private TextView tvName;
    private TextView tvWXName;
    private TextView tvFollowNum;
    private TextView tvBrief;
    private ImageView viewSubscribeState;
    /**
     * Same instance that was stored in sBaseInfos. Server refreshes and the subscriber-count edits
     * below change this object in place.
     */
    private PubAccountBaseInfo mPubAccount;
    /**
     * Source of the page, passed to subscribe() so the subscription carries where it came from.
     */
    private PubAccountFrom mFrom;
    private PubAccountArticleList _officialAccountArticleList;
    private SubscribedAccountManager _attsManager;
    private NavigationBar navigationBar;
    private View lineSplit;
    private PubAccountCoverView pubAccountCover;
    private PubAccountArticleListView listView;

    /**
     * Hand-off slots filled by open(), one per launch. initData() reads the entry keyed by the
     * launch's Intent extra; if open() never ran in this process there is no entry and initData()
     * returns false.
     */
    private static final SparseArray<PubAccountBaseInfo> sBaseInfos = new SparseArray<>();
    /**
     * Keys start at 1 because of the pre-increment in open(). So the default 0 that initData()
     * reads when the extra is missing never matches a stored entry.
     */
    private static int sNextInfoKey;
    private int mInfoKey;
    /**
     * True only between onResume() and onPause(). onEvent() uses it so that, with several detail
     * pages on the back stack, only the visible one acts on a cancel-subscribe message.
     */
    private boolean mIsResumed;

    private static final String kKeyFrom = "from";
    private static final String kKeyInfo = "info_key";
    /**
     * The account is passed through a static map, not the Intent; only its key and the source
     * travel as extras. A null source becomes kOther, so initData() always reads a value when the
     * page is opened here.
     */
    public static void open(Context context,PubAccountBaseInfo info,PubAccountFrom from){
        // First call: sNextInfoKey goes 0 -> 1, the account is stored under 1, and 1 is sent as
        // the extra.
        int key = ++sNextInfoKey;
        sBaseInfos.put(key, info);
        from = from == null ? PubAccountFrom.kOther : from;
        Intent i = new Intent(context, ActivityPubAccountDetail.class);
        i.putExtra(kKeyFrom,from);
        i.putExtra(kKeyInfo,key);
        context.startActivity(i);
    }

    /**
     * initData() is where the stored account is read. If it returned false, mPubAccount stays
     * null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // refreshOfficialAccountBaseInfo() dereferences mPubAccount. The guard skips the request
        // for an activity that is already finishing.
        if (!isFinishing()) {
            refreshOfficialAccountBaseInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;

        UMAnalyticsHelper.reportEvent(this,"pubaccount_detail","页面进入事件");
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register() call in registerListeners(). Without it, the bus would keep
        // delivering events to a destroyed activity.
        EventBus.getDefault().unregister(this);
        // The entry is kept when the activity is destroyed without finishing, such as on a
        // configuration change. The recreated activity gets the same Intent, so it finds the same
        // key. The entry is removed only for good.
        if (isFinishing()) {
            sBaseInfos.remove(mInfoKey);
        }

        if (_officialAccountArticleList != null) {
            _officialAccountArticleList.unregisterOnQueryFinishedListener(this);
        }
    }

    @Override
    protected boolean initData() {
        // 0 is the missing-extra default and is never a stored key, so a launch that did not come
        // from open() returns false below.
        mInfoKey = getIntent().getIntExtra(kKeyInfo, 0);
        PubAccountBaseInfo info = sBaseInfos.get(mInfoKey);
        if (info == null) {
            return false;
        }
        // Read only after the account is found. open() never puts a null source.
        mFrom = (PubAccountFrom) getIntent().getSerializableExtra(kKeyFrom);
        mPubAccount = info ;
        // The account id scopes the article query. The list is owned by this activity and
        // unregistered in onDestroy().
        _officialAccountArticleList = new PubAccountArticleList(mPubAccount._id,false);
        _attsManager = AppInstances.getSubscribedAccountManager();
        return true;
    }

    @Override
    protected void getViews() {
        // listView is assigned in createQueryListView(), so that must run before this method, or
        // the next lookups fail on null.
        super.getViews();
        navigationBar = (NavigationBar) findViewById(R.id.navBar);
        viewAccountInfo = listView.getViewAccountInfo();
        tvName = (TextView) viewAccountInfo.findViewById(R.id.textArticleTitle);
        tvFollowNum = (TextView) viewAccountInfo.findViewById(R.id.tvFollowNum);
        tvBrief = (TextView) viewAccountInfo.findViewById(R.id.tvBrief);
        tvWXName = (TextView) viewAccountInfo.findViewById(R.id.textWXName);
        viewSubscribeState = (ImageView) viewAccountInfo.findViewById(R.id.viewFavorState);
        pubAccountCover = (PubAccountCoverView) viewAccountInfo.findViewById(R.id.pubAccountCover);
        lineSplit = viewAccountInfo.findViewById(R.id.line_split);

    }

    @Override
    protected void initViews() {
        super.initViews();
        initOfficialAccountBaseInfo();
        // Placeholder shown while the list is empty. onQueryFinish() may replace it once the
        // server has checked the account.
        listView.setNoContentText("正在准备文章，请耐心等待…");
    }

    /**
     * Fills the header from mPubAccount. It is called once at setup and again after each
     * successful server refresh, so it must stay safe to repeat.
     */
    private void initOfficialAccountBaseInfo() {
        tvName.setText("" + mPubAccount._name);
        tvFollowNum.setText("订阅 " + mPubAccount._subsCount);
        tvBrief.setText(mPubAccount._brief);
        pubAccountCover.setData(mPubAccount.getCover(),mPubAccount.isAuthenticated());
        // The toggle's selected state is the local subscription record, not a server field.
        // onClickViewFollowState() branches on this state.
        viewSubscribeState.setSelected(_attsManager.containValue(mPubAccount._id));

        // A null or empty account ID shows the fallback text. onClick() compares against that
        // exact text to skip copying.
        if(mPubAccount._account!=null && !mPubAccount._account.equals("")){
            tvWXName.setText("微信号:" + mPubAccount._account);
        }
        else {
            tvWXName.setText("微信号:" + "未查询到");
        }
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        navigationBar.getRightView().setOnClickListener(this);
        viewSubscribeState.setOnClickListener(this);
        tvWXName.setOnClickListener(this);
        _officialAccountArticleList.registerOnQueryFinishListener(this);
        // Subscribes to MessageEvent delivery through onEvent(). It is balanced by unregister() in
        // onDestroy().
        EventBus.getDefault().register(this);
    }

    @Override
    protected QueryListView createQueryListView() {
        // Kept in a field because getViews() and initQueryListView() need the concrete
        // PubAccountArticleListView type.
        listView = new PubAccountArticleListView(ActivityPubAccountDetail.this);
        return listView;
    }

    @Override
    public void onBackPressed() {
        // Lets an open group dialog consume Back first. The activity closes only when the dialog
        // reports it did not handle it.
        if (!PubAccountGroupDialog.onBackPressed())
            super.onBackPressed();
    }

    /**
     * Posts the user token and account id to /pubaccount/detail. Nothing changes unless the call
     * succeeds and the response holds a "detail" object.
     */
    private void refreshOfficialAccountBaseInfo(){
        JSONObject req;
        req = new JSONObject();
        ServerHelper.fillHeaderInfo(req);
        try {
            String token = AppInstances.getAccount().getToken();
            req.put("token", token);
            req.put("pid", mPubAccount._id);
        } catch (JSONException e) {
        }
        String suffix = "/pubaccount/detail";
        String url = ServerHelper.urlWithSuffix(suffix);

        HttpEngine engine = AppInstances.getHttpEngine();
        HttpTask task = new PostTask(url, engine, req, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.m_result._succ) {
                    JSONObject dataObj = task.m_result._data;
                    if (dataObj != null) {
                        JSONObject detailObj = dataObj.optJSONObject("detail");
                        if (detailObj != null) {
                            // Overwrites fields on the shared instance, then redraws the header
                            // from it. A failed or empty reply leaves the header as first drawn.
                            mPubAccount.parseJSONObject(detailObj);
                            initOfficialAccountBaseInfo();
                        }
                    }
                }
            }
        });
        task.execute();
    }


    /**
     * Request code for the login screen started by FragmentRecommend when recommending needs a
     * logged-in user. onActivityResult() resumes the recommendation with it.
     */
    private static final int kKeyRequestCodeLoginForRecommend = 101;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login with this code reopens the recommendation flow. A cancelled
        // login does nothing.
        if (kKeyRequestCodeLoginForRecommend == requestCode && Activity.RESULT_OK == resultCode) {
            RecommendPubAccountActivity.open(ActivityPubAccountDetail.this,
                    0,0,mPubAccount);
        }
    }

    private static final String kSheetItemRecommend = "推荐到轻读";
    private static final String kSheetItemShare = "分享给好友";

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The navigation-bar case uses the id vgNavbarRight, but registerListeners() attaches the
        // listener to whatever view getRightView() returns. That view must carry this id, or taps
        // there fall through to default.
        switch (v.getId()){
            case R.id.vgNavbarRight:
                showActionSheet();
                break;
            case R.id.textWXName:
                // Matches the text built in initOfficialAccountBaseInfo() when no account ID was
                // found, so there is nothing to copy.
                if(tvWXName.getText().equals("微信号:未查询到")){
                    return;
                }
                else {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the raw account ID without the "微信号:" prefix, so it can be pasted
                    // into a search directly.
                    cmb.setText(mPubAccount._account);
                    ToastUtil.showLENGTH_SHORT("复制成功，可直接去微信搜索");
                }
                break;
            case R.id.viewFavorState:
                onClickViewFollowState();
                break;
            default:
                break;
        }
    }

    private void showActionSheet() {
        ArrayList<String> items = new ArrayList<>();
        items.add(kSheetItemRecommend);
        items.add(kSheetItemShare);

        XCActionSheet.show(ActivityPubAccountDetail.this, items,
                AppInstances.getAppAttriManager().currentSkinIsDayMode(),
                new XCActionSheet.OnActionItemClickListener() {
                    @Override
                    public void onActionItemClick(String title) {
                        // Sheet items are matched by their display titles. Renaming a constant
                        // changes both the label and the match.
                        if (kSheetItemRecommend.equals(title)) {
                            tryRecommendPubAccount();
                        } else if (kSheetItemShare.equals(title)) {
                            doShareOfficialAccount();
                        }
                    }
                });
    }

    /**
     * A progress HUD covers the async eligibility check. It is dismissed in the callback before
     * either continuing to FragmentRecommend or showing the checker's tip.
     */
    private void tryRecommendPubAccount() {
        SDProgressHUD.showProgressHUB(ActivityPubAccountDetail.this, true);
        PubAccountRecommendChecker.check(0, mPubAccount, new CommonListener() {
            @Override
            public void onFinish(boolean res, String tips) {
                SDProgressHUD.dismiss(ActivityPubAccountDetail.this);
                if (res) {
                    FragmentRecommend.tryRecommendPubAccount(ActivityPubAccountDetail.this, kKeyRequestCodeLoginForRecommend,
                            0, mPubAccount);
                } else {
                    ToastUtil.showLENGTH_SHORT(tips);
                }
            }
        });
    }

    private void doShareOfficialAccount() {
        UMAnalyticsHelper.reportEvent(this,"pubaccount_detail","“分享按钮”点击事件");
        // Share link is the server share prefix plus user.html with the account id as a query
        // parameter.
        String url = ServerHelper.getShareUrlPrefix() + "user.html" + "?id=" + mPubAccount._id;

        // Falls back to the bundled share_logo when the cover has no bitmap, so the share always
        // carries an image.
        Bitmap bitmap = mPubAccount.getCover().getBitmap();
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
        }

        String title = mPubAccount._brief;
        // The brief is appended after the account name. For name N and brief B the title reads
        // 发现一个很不错的公众号《N》: B.
        title = "发现一个很不错的公众号《"+mPubAccount._name+"》: "+title;
        ShareHelper mShareHelper = new ShareHelper(ActivityPubAccountDetail.this);
        mShareHelper.setShareContent(title, url, bitmap);
        mShareHelper.setExtraShareContent(title, url);
        mShareHelper.show();
    }

    private void onClickViewFollowState() {
        String eventName;
        // A selected toggle means already subscribed. Tapping it opens the group dialog;
        // unsubscribing arrives later through onEvent().
        if (viewSubscribeState.isSelected()) {
            eventName = "“已订阅”点击事件";
            // 调出分组对话框
            Rect rectCurView = new Rect();
            Rect rectParentView = new Rect();
            viewSubscribeState.getGlobalVisibleRect(rectCurView);
            mRootView.getGlobalVisibleRect(rectParentView);
            // The dialog's y offset is the button's bottom relative to the root's top, plus 12dp.
            // Example: bottom 400px, root top 75px, 12dp at density 2 = 24px, giving 349px.
            int extraHeight = AndroidPlatformUtil.dpToPx(12.f, this);
            PubAccountGroupDialog.show(ActivityPubAccountDetail.this, mPubAccount, rectCurView.bottom - rectParentView.top + extraHeight);
        } else {
            eventName = "“订阅”点击事件";
            // 订阅
            SDProgressHUD.showProgressHUB(this,true);
            // On success the toggle and count are updated locally rather than by refetching. On
            // failure they are left unchanged and the server message is shown.
            _attsManager.subscribe(mFrom,mPubAccount, new SubscribedAccountManager.FollowTaskListener() {
                @Override
                public void result(boolean succ, String errMessage) {
                    SDProgressHUD.dismiss(ActivityPubAccountDetail.this);
                    if (succ) {
                        viewSubscribeState.setSelected(true);
                        ++mPubAccount._subsCount;
                        tvFollowNum.setText("订阅 " + mPubAccount._subsCount);
                    } else {
                        ToastUtil.showLENGTH_SHORT(errMessage);
                    }
                }
            });
        }
        UMAnalyticsHelper.reportEvent(this,"pubaccount_detail",eventName);
    }

    /**
     * Called by EventBus by method name, so it must stay public and keep this signature even
     * though nothing here calls it.
     */
    @SuppressWarnings("unused")
    public void onEvent(MessageEvent event) {
        // Reacts only to the cancel-subscribe event type and only while resumed. Other instances
        // registered on the bus ignore it.
        if (mIsResumed && event.getEventType() == MessageEvent.MessageEventType.kActivityPubAccountDetailClickCancelSubscribe) {
            SDProgressHUD.showProgressHUB(this,true);
            _attsManager.cancelSubscribe(mPubAccount, new SubscribedAccountManager.FollowTaskListener() {
                @Override public void result(boolean succ, String errMessage) {
                    SDProgressHUD.dismiss(ActivityPubAccountDetail.this);
                    if (succ) {
                        viewSubscribeState.setSelected(false);
                        --mPubAccount._subsCount;
                        // Clamps the local decrement. A count of 0 would become -1 and is reset to
                        // 0 before being shown.
                        if (mPubAccount._subsCount < 0)
                            mPubAccount._subsCount = 0;
                        tvFollowNum.setText("订阅 " + mPubAccount._subsCount);
                    } else {
                        ToastUtil.showLENGTH_SHORT(errMessage);
                    }
                }
            });
        }
    }

    @Override
    protected String setTitle() {
        // Uses mPubAccount, so it must be called after initData() has succeeded.
        return mPubAccount._name;
    }

    @Override
    protected void initQueryListView() {
        // Binds the article list built in initData() to the view.
        listView.init(_officialAccountArticleList);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinMode) {
        // Any mode other than Day gets the night palette. Day and night swap the gray_50 and
        // gray_80 text colours between the name and the other texts.
        if (skinMode == AppAttriManager.SkinModeType.Day) {
            viewAccountInfo.setBackgroundResource(R.color.bg_f9);
            tvName.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            tvFollowNum.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            tvBrief.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            lineSplit.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            viewSubscribeState.setBackgroundResource(R.drawable.subscribe_state_op_selector);
            navigationBar.setRightImageResource(R.drawable.icon_action_more);
        } else {
            viewAccountInfo.setBackgroundResource(R.color.bg_25);
            tvName.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            tvFollowNum.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            tvBrief.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            lineSplit.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
            viewSubscribeState.setBackgroundResource(R.drawable.subscribe_state_op_selector_night);
            navigationBar.setRightImageResource(R.drawable.icon_action_more_night);
        }
    }


    @Override
    public void onQueryFinish(boolean succ, boolean fromBegin, String message) {
        // The "no articles yet" text replaces the preparing placeholder only after a successful
        // query from the first page, and only when serverIsCheck() is true. Otherwise the
        // placeholder stays.
        if (succ && fromBegin && _officialAccountArticleList.serverIsCheck()) {
            listView.setNoContentText("该公众号暂未发布文章");
        }
    }
}
