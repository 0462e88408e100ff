/*
 * Shows a public account's detail page. A header with name, subscriber count, brief, account name,
 * cover and subscribe button sits above a list of the account's articles, with share and copy
 * actions. The account arrives through a static field set by open and copied by initData. It is
 * then refreshed from the server's detail endpoint, whose reply updates that same object and
 * redraws the header. The header views are found inside the list view that getQueryListView
 * creates. A flag keeps a second subscribe or unsubscribe tap from sending another request while
 * one is pending.
 */
package cn.galbelor.wread.ui.discovery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.discovery.PubAccountArticleList;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.subscribe.SubscribedAccountManager;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.background.utils.SocialShareManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityQueryListViewContainer;
import cn.galbelor.wread.ui.pubaccount.PubAccountArticleListView;
import cn.galbelor.wread.ui.utils.ShareHelper;
import cn.galbelor.wread.ui.widget.NavigationBar;
import cn.galbelor.wread.ui.widget.PictureView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公众号详情
 */
public class ActivityPubAccountDetail extends ActivityQueryListViewContainer implements View.OnClickListener{

    /**
     * Intent extra key under which open stores the source of the visit.
     */
    private final static String kKeyFrom = "from";
    /**
     * Because this is static, only the account from the latest open call is held; a second open
     * before initData reads it would replace it.
     */
    private static PubAccountBaseInfo sBaseInfo;            //传过来的公众号基本信息
    private PubAccountBaseInfo _baseInfo;                   // 公众号基本信息
    private SubscribedAccountManager _attsManager;          //管理订阅的公众号
    private PubAccountArticleList _officialAccountArticleList;
    /**
     * The account id is appended to this prefix to form the shared link.
     */
    private final static String kShareUrlPrefix = "http://s.share-host.example/user.html?id=";
    private SocialShareManager _socialShareManager;
    private SocializeListeners.SnsPostListener _snsPostListener;
    private PubAccountFrom mFrom;
    /**
     * True from sending a subscribe or unsubscribe request until its listener runs; taps on the
     * button are ignored meanwhile.
     */
    private boolean mFollowingOrCancelFollowing = false;

    /**
     * The account object goes through sBaseInfo rather than the Intent, and only the source
     * travels as a Serializable extra. A null source becomes kOther.
     */
    public static void open(Context context, PubAccountBaseInfo baseInfo, PubAccountFrom from){
        sBaseInfo = baseInfo;
        from = from == null ? PubAccountFrom.kOther : from;
        Intent intent = new Intent(context, ActivityPubAccountDetail.class);
        intent.putExtra(kKeyFrom, from);
        context.startActivity(intent);
    }

    private PubAccountArticleListView listView;

    private NavigationBar navigationBar;                //导航栏
    private View viewAccountInfo;                       //官方账号信息布局
    private PictureView officialAccountCover;    //公众号封面
    private TextView tvName;                    //公众号名字
    private TextView tvFollowNum;               //订阅（关注）人数
    private TextView tvBrief;                   //简介
    private TextView tvWXName;                  //微信号
    private View lineSplit;
    private View coverBg;
    private ImageView viewFavorState;      //喜欢\关注  按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The server refresh reads _baseInfo, which initData sets only when sBaseInfo was present;
        // the request is skipped when the activity is already finishing.
        if(!isFinishing()){
            refreshOfficialAccountBaseInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventSubjectDetail, UMAnalyticsHelper.kTagSubjectDetailEnter);
    }

    @Override
    protected boolean initData() {
        // Returns false when no account was handed over through open; the account, article list,
        // managers and share listener are set up only in the true case.
        boolean bSucc = false;
        if(sBaseInfo != null){
            bSucc = true;
            mFrom = (PubAccountFrom) getIntent().getSerializableExtra(kKeyFrom);
            _baseInfo = sBaseInfo;
            _officialAccountArticleList = new PubAccountArticleList(_baseInfo._id, false);
            _attsManager = AppInstances.getSubscribedAccountManager();
            _socialShareManager = AppInstances.getSocialShareManager();
            _socialShareManager.mController.getConfig().closeToast();
            _snsPostListener = new SocializeListeners.SnsPostListener() {

                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(SHARE_MEDIA platform, int eCode,
                                       SocializeEntity entity) {
                    // Status 200 shows a success toast, 40000 shows nothing, and any other code
                    // shows a failure toast.
                    if (eCode == 200) {
                        ToastUtil.showLENGTH_SHORT("分享成功");
                    } else if(eCode == 40000) {
                        //40000 不提示
                    } else {
                        String eMsg = "分享失败";
                        ToastUtil.showLENGTH_SHORT(eMsg);
                    }
                }
            };
        }

        return bSucc;
    }

    @Override
    protected void getViews() {
        super.getViews();
        navigationBar = (NavigationBar) findViewById(R.id.navBar);
        // listView must already have been created by getQueryListView; the header views are looked
        // up in its account-info view, not in the activity layout.
        viewAccountInfo = listView.getViewAccountInfo();
        tvName = (TextView) viewAccountInfo.findViewById(R.id.textArticleTitle);
        tvFollowNum = (TextView) viewAccountInfo.findViewById(R.id.textOrderCount);
        tvBrief = (TextView) viewAccountInfo.findViewById(R.id.tvBrief);
        tvWXName = (TextView) viewAccountInfo.findViewById(R.id.textWXName);
        viewFavorState = (ImageView) viewAccountInfo.findViewById(R.id.viewFavorState);
        officialAccountCover = (PictureView) viewAccountInfo.findViewById(R.id.officialAccountCover);
        lineSplit = viewAccountInfo.findViewById(R.id.line_split);
        coverBg = viewAccountInfo.findViewById(R.id.coverBg);
    }

    @Override
    protected void initViews() {
        super.initViews();

        initOfficialAccountBaseInfo();
        listView.setNoContentText("正在准备文章，请耐心等待…");
    }

    /**
     * Runs at setup and again after the server reply, so every header field is set anew from
     * _baseInfo. A null or empty account name shows the not-found placeholder, which onClick
     * compares against to decide whether copying is allowed. The button is selected when the
     * subscription manager already holds this account id.
     */
    private void initOfficialAccountBaseInfo(){
        tvName.setText("" + _baseInfo._name);
        tvFollowNum.setText("订阅 " + _baseInfo._subsCount);
        tvBrief.setText(_baseInfo._brief);
        officialAccountCover.setData(_baseInfo.getCover(), ImageView.ScaleType.CENTER_CROP, true);
        viewFavorState.setSelected(_attsManager.containValue(_baseInfo._id));
        if(_baseInfo._account != null && !_baseInfo._account.equals(""))
            tvWXName.setText("微信号:" + _baseInfo._account);
        else{
            tvWXName.setText("微信号:未查询到");
        }
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();

        navigationBar.getRightView().setOnClickListener(this);
        viewFavorState.setOnClickListener(this);
        tvWXName.setOnClickListener(this);
    }

    @Override
    protected QueryListView getQueryListView() {
        listView = new PubAccountArticleListView(this);
        return listView;
    }

    //从服务器获取官方帐号的数据，主要用于获取订阅数和微信
    private void refreshOfficialAccountBaseInfo(){
        JSONObject parameter = new JSONObject();
        // Common header fields go in first, then the token and the account id as pid. A
        // JSONException is ignored, and the request is still sent with whatever was added.
        ServerHelper.fillHeaderInfo(parameter);
        try {
            String token = AppInstances.getAccount().getToken();
            parameter.put("token", token);
            parameter.put("pid", _baseInfo._id);
        } catch (JSONException e) {
        }

        String url = ServerHelper.urlWithSuffix("/pubaccount/detail");
        HttpEngine engine = AppInstances.getHttpEngine();
        HttpTask task = new PostTask(url, engine, parameter, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // Only a successful result that contains a detail object changes anything.
                // parseJSONObject writes into _baseInfo, the same object held in sBaseInfo, and
                // the header is then redrawn from it.
                if (task.m_result._succ == true) {
                    JSONObject jso = task.m_result._data;
                    if (jso != null) {
                        jso = jso.optJSONObject("detail");
                        if (jso != null) {
                            _baseInfo.parseJSONObject(jso);
                            initOfficialAccountBaseInfo(); //数据可能没刷新，重新设置下
                        }
                    }
                }
            }

        });
        task.execute();
    }

    @Override
    public void onClick(View v){
        // super.onClick runs first, so the base container still handles its own views; the cases
        // below cover only this page's ids.
        super.onClick(v);

        int id = v.getId();
        switch (id){
            case R.id.vgNavbarRight:
                doShareOfficialAccount();
                break;
            case R.id.viewFavorState:
                // Ignored while an earlier subscribe or unsubscribe request is still waiting for
                // its listener.
                if(!mFollowingOrCancelFollowing) {
                    onClickViewFollowState();
                }
                break;
            case R.id.textWXName:
                // Copies only when a real account name is shown; the check is against the exact
                // placeholder text set in initOfficialAccountBaseInfo.
                if(!tvWXName.getText().equals("微信号:未查询到")) {
                    ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setText(_baseInfo._account);
                    ToastUtil.showLENGTH_SHORT("复制成功，可直接去微信搜索");
                }
                break;
        }
    }

    //分享
    private void doShareOfficialAccount(){
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventSubjectDetail, UMAnalyticsHelper.kTagSubjectDetailShareButton);

        String extra = kShareUrlPrefix + _baseInfo._id;

        // Falls back to the bundled share logo when the cover has no bitmap yet.
        Bitmap bitmap = _baseInfo.getCover().getBitmap();
        if(bitmap == null){
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
        }

        String shareContent = _baseInfo._brief;
        // For example, name A and brief B give 发现一个很不错的公众号《A》: B.
        shareContent = "发现一个很不错的公众号《" + _baseInfo._name + "》: " + shareContent;

        // The same text and link are given as both the main and the extra share content.
        ShareHelper shareHelper = new ShareHelper(this);
        shareHelper.setShareContent(shareContent, extra, bitmap);
        shareHelper.setExtraShareContent(shareContent, extra);
        shareHelper.show();
    }

    //订阅以及取消订阅
    private void onClickViewFollowState(){
        String tag;
        // The selected state stands for subscribed, so a tap on a selected button unsubscribes and
        // a tap on an unselected one subscribes. The flag is raised after the request call
        // returns, and each listener lowers it before checking the result.
        if(viewFavorState.isSelected()){
            tag = UMAnalyticsHelper.kTagSubjectDetailUnSubscription;
            SubscribedAccountManager.FollowTaskListener cancelSubListener = new SubscribedAccountManager.FollowTaskListener() {
                @Override
                public void result(boolean succ, String errMessage) {
                    mFollowingOrCancelFollowing = false;
                    if(succ){
                        viewFavorState.setSelected(false);
                        // The count is clamped at zero: 0 becomes -1 and is then reset to 0.
                        --_baseInfo._subsCount;
                        if(_baseInfo._subsCount < 0) _baseInfo._subsCount = 0;
                        tvFollowNum.setText("订阅 " + _baseInfo._subsCount);
                    }else{
                        ToastUtil.showLENGTH_SHORT(errMessage);
                    }
                }
            };
            _attsManager.cancelSubscribe(_baseInfo, cancelSubListener);
            mFollowingOrCancelFollowing = true;
        }else{
            tag = UMAnalyticsHelper.kTagSubjectDetailSubscription;
            SubscribedAccountManager.FollowTaskListener subListener = new SubscribedAccountManager.FollowTaskListener() {
                @Override
                public void result(boolean succ, String errMessage) {
                    mFollowingOrCancelFollowing = false;
                    if (succ) {
                        viewFavorState.setSelected(true);
                        ++_baseInfo._subsCount;
                        tvFollowNum.setText("订阅 " + _baseInfo._subsCount);
                    } else {
                        ToastUtil.showLENGTH_SHORT(errMessage);
                    }
                }
            };
            _attsManager.subscribe(mFrom, _baseInfo, subListener);
            mFollowingOrCancelFollowing = true;
        }

        //log
        UMAnalyticsHelper.reportEvent(this, UMAnalyticsHelper.kEventSubjectDetail, tag);
    }

    @Override
    protected String setTitle() {
        // Relies on initData having set _baseInfo.
        return _baseInfo._name;
    }

    @Override
    protected void initQueryListView() {

        // Binds the list to the article list that initData built for this account's id.
        listView.init(_officialAccountArticleList);
    }

    @Override
    protected void refresh() {

        listView.refresh();
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {

        // Day uses light backgrounds and darker grey text. Any other mode takes the night branch,
        // which swaps the two greys and uses the night drawables.
        if(mode == AppAttriManager.SkinModeType.Day){
            viewAccountInfo.setBackgroundResource(R.color.bg_f9);
            tvName.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            tvFollowNum.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            tvBrief.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            lineSplit.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            coverBg.setBackgroundResource(R.drawable.cover_bg);
            viewFavorState.setBackgroundResource(R.drawable.favor_state_selector);
            navigationBar.setRightImageView(getResources().getDrawable(R.drawable.pic_share));
        }else{
            viewAccountInfo.setBackgroundResource(R.color.bg_25);
            tvName.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            tvFollowNum.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            tvBrief.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            lineSplit.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
            coverBg.setBackgroundResource(R.drawable.cover_bg_night);
            viewFavorState.setBackgroundResource(R.drawable.favor_state_selector_night);
            navigationBar.setRightImageView(getResources().getDrawable(R.drawable.pic_share_night));
        }
    }
}
