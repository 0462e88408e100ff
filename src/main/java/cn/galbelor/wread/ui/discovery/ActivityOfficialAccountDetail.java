/*
 * Shows one public account's header (name, subscriber count, brief, account, cover, subscribe
 * state) above a list of its articles, and lets the user share it, subscribe or unsubscribe, and
 * copy the account. open hands the account info over through the static sBaseInfo. initData copies
 * it into _baseInfo and builds the article list source, and the list view made in
 * createQueryListView supplies the header view that getViews reads its widgets from. onCreate then
 * posts to the detail endpoint and, on success, parses the returned detail into the same _baseInfo
 * and redraws the header. Subscribing goes through the shared SubscribedAccountManager, and
 * mFollowingOrCancelFollowing blocks repeat taps until its result arrives.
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
import cn.galbelor.wread.background.discovery.OfficialAccountArticleList;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.subscribe.SubscribedAccountManager;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.background.utils.SocialShareManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.common.ActivityQueryListViewContainer;
import cn.galbelor.wread.ui.discovery.account.OfficialAccountArticleListView;
import cn.galbelor.wread.ui.utils.ShareHelper;
import cn.galbelor.wread.ui.widget.NavigationBar;
import cn.galbelor.wread.ui.widget.PictureView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOfficialAccountDetail extends ActivityQueryListViewContainer implements View.OnClickListener
{
    /**
     * The account id is appended to this base string to build the share target in
     * doShareOfficialAccount.
     */
    private final String URL_SHARE_ACCOUNT = "http://share.example/user.html?id=";

    /**
     * Written by open and read in initData; static so the object reaches the new activity without
     * an Intent extra, and the most recent call to open decides which account is shown.
     */
    private static PubAccountBaseInfo sBaseInfo = null;
    private PubAccountBaseInfo _baseInfo;
    private View viewAccountInfo;
    private View lineSplit;
    private TextView tvName;
    private TextView tvBrief;
    private TextView tvFollowNum;
    private TextView tvWXName;
    private ImageView viewFavorState;
    private PictureView officialAccountCover;
    private NavigationBar navigationBar;
    private OfficialAccountArticleListView listView;

    private SubscribedAccountManager _attsManager;

    private SocialShareManager _socialShareManager;

    private SocializeListeners.SnsPostListener _snsPostListener;

    private OfficialAccountArticleList _officialAccountArticleList;

    /**
     * Set after a subscribe or unsubscribe request is issued and cleared in its result callback;
     * while it is true, onClick ignores taps on the subscribe icon.
     */
    private boolean mFollowingOrCancelFollowing=false;


    public static void open(Context context, PubAccountBaseInfo newBaseInfo)
    {
        sBaseInfo = newBaseInfo;
        Intent intent = new Intent(context, ActivityOfficialAccountDetail.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Skips the detail request when the activity is already finishing, so no network call is
        // made for a screen that is closing.
        if(!this.isFinishing()){
            refreshOfficialAccountBaseInfo();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        //友盟数据统计
        UMAnalyticsHelper.reportEvent(this,UMAnalyticsHelper.kEventSubjectDetail,UMAnalyticsHelper.kTagSubjectDetailEnter);
    }

    @Override
    protected boolean initData()
    {
        boolean okay = false;
        if (sBaseInfo != null)
        {
            okay = true;
            _baseInfo = sBaseInfo;
            // Article list source keyed by this account's id; initQueryListView later binds the
            // list view to it.
            _officialAccountArticleList = new OfficialAccountArticleList(_baseInfo._id,false);
            _attsManager = AppInstances.getSubscribedAccountManager();


            _socialShareManager =AppInstances.getSocialShareManager();
            // Turns off the share SDK's own toasts; the listener below shows its own messages
            // instead.
            _socialShareManager.mController.getConfig().closeToast();

            _snsPostListener = new SocializeListeners.SnsPostListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
                    // A code of 200 shows a success toast, 40000 shows nothing, and any other code
                    // shows a failure toast.
                    if (eCode == 200) {
                        ToastUtil.showLENGTH_SHORT("分享成功");
                    } else if(eCode == 40000){
                        //取消分享，不提示
                    } else{
                        ToastUtil.showLENGTH_SHORT("分享失败");
                    }
                }
            };
        }

        // Stays false when sBaseInfo is null, and in that case none of the fields above are set.
        return okay;
    }

    @Override
    protected void getViews()
    {
        super.getViews();
        navigationBar = (NavigationBar) findViewById(R.id.navBar);
        // listView is assigned in createQueryListView. It must already be set at this point, or this
        // line throws a NullPointerException.
        viewAccountInfo = listView.getViewAccountInfo();

        // These widgets are looked up inside the list view's header view, not in the activity
        // layout.
        tvName = (TextView) viewAccountInfo.findViewById(R.id.textArticleTitle);//名称
        tvFollowNum = (TextView) viewAccountInfo.findViewById(R.id.tvFollowNum);//订阅数
        tvBrief = (TextView) viewAccountInfo.findViewById(R.id.tvBrief);//简介
        tvWXName = (TextView) viewAccountInfo.findViewById(R.id.textWXName);//微信号


        viewFavorState = (ImageView) viewAccountInfo.findViewById(R.id.viewFavorState);//订阅按钮
        officialAccountCover = (PictureView) viewAccountInfo.findViewById(R.id.pubAccountCover);//头像
        lineSplit = viewAccountInfo.findViewById(R.id.line_split);//分割线
    }

    @Override
    protected void initViews()
    {
        super.initViews();
        initOfficialAccountBaseInfo();

        // Placeholder text the list shows while it has no articles.
        listView.setNoContentText("正在准备文章，请耐心等待…");
    }

    private void initOfficialAccountBaseInfo(){
        tvName.setText(""+_baseInfo._name);
        tvFollowNum.setText("订阅 "+_baseInfo._subsCount);
        tvBrief.setText(_baseInfo._brief);
        officialAccountCover.setData(_baseInfo.getCover(), ImageView.ScaleType.CENTER_CROP, true);

        // The icon's selected state mirrors whether the manager holds this account's id;
        // onClickViewFollowState reads it to choose between subscribing and unsubscribing.
        viewFavorState.setSelected(_attsManager.containValue(_baseInfo._id));

        // A null account and an empty account both show the not-found text, which onClick compares
        // against to decide whether copying is allowed.
        if(_baseInfo._account!=null && !_baseInfo._account.equals("")){
            //有账号
            tvWXName.setText("微信号:"+_baseInfo._account);
        }else {
            //没账号
            tvWXName.setText("微信号:未查询到");
        }


    }

    @Override
    protected void registerListeners()
    {
        super.registerListeners();
        navigationBar.getRightView().setOnClickListener(this);
        viewFavorState.setOnClickListener(this);

        tvWXName.setOnClickListener(this);
    }

    @Override
    protected QueryListView createQueryListView()
    {
        listView = new OfficialAccountArticleListView(this);
        return listView;
    }

    /**
     * The request body carries header info, the user's token, and the account id as pid.
     */
    private void refreshOfficialAccountBaseInfo(){
        JSONObject data = new JSONObject();
        ServerHelper.fillHeaderInfo(data);
        try{
            String token = AppInstances.getAccount().getToken();
            data.put("token", token);
            data.put("pid",_baseInfo._id);

        }catch(JSONException excp){

        }
        String postUrl = ServerHelper.urlWithSuffix("/pubaccount/detail");
        HttpEngine httpEngine = AppInstances.getHttpEngine();
        // _baseInfo is the same object that was passed to open, so parseJSONObject also updates
        // the caller's copy; failed responses and responses without a detail object are ignored
        // and the header keeps its passed-in values.
        HttpTask httpTask = new PostTask(postUrl,httpEngine,data,new HttpTask.Listener(){

            @Override
            public void onTaskFinish(HttpTask task)
            {
                if (task.m_result._succ) {
                    JSONObject resultJsonOBject = task.m_result._data;
                    if (resultJsonOBject != null) {
                        JSONObject detailObj = resultJsonOBject.optJSONObject("detail");
                        if (detailObj != null){
                            _baseInfo.parseJSONObject(detailObj);
                            initOfficialAccountBaseInfo();
                        }
                    }

                }
            }
        });
        httpTask.execute();
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.vgNavbarRight:
                //分享
                doShareOfficialAccount();
            break;

            case R.id.viewFavorState:
                //订阅
                if(!mFollowingOrCancelFollowing){
                    onClickViewFollowState();
                }
            break;

            case R.id.textWXName:
                //微信号
                if (!tvWXName.getText().equals("微信号:未查询到")){
                    ClipboardManager cm = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    cm.setText(_baseInfo._account);
                    ToastUtil.showLENGTH_SHORT("复制成功，可直接去微信搜索");
                }
            break;
        }
    }


    private void doShareOfficialAccount(){
        //友盟数据统计
        UMAnalyticsHelper.reportEvent(this,UMAnalyticsHelper.kEventSubjectDetail,UMAnalyticsHelper.kTagSubjectDetailShareButton);

        // The target is the fixed base string with this account's id appended.
        String targetUrl = URL_SHARE_ACCOUNT + _baseInfo._id;
        Bitmap logoBmp = _baseInfo.getCover().getBitmap();
        // Falls back to the bundled share logo when the cover has no bitmap to give.
        if(logoBmp == null){
            logoBmp = BitmapFactory.decodeResource(getResources(),R.drawable.share_logo);
        }

        String content = _baseInfo._brief;
        ShareHelper socialShareManager=new ShareHelper(this);
        socialShareManager.setShareContent(content,targetUrl,logoBmp);
        socialShareManager.show();
    }




    private void onClickViewFollowState()
    {
        // Filled in by whichever branch runs and reported once at the end, as soon as the request
        // starts and whatever its result.
        String UMeng_Tag="";
        // A selected icon means the account is currently subscribed, so this tap unsubscribes.
        if (viewFavorState.isSelected())
        {
            UMeng_Tag=UMAnalyticsHelper.kTagSubjectDetailUnSubscription;

            //要取消关注
            _attsManager.cancelSubscribe(_baseInfo,new SubscribedAccountManager.FollowTaskListener(){
                @Override
                public void result(boolean succ, String errMessage)
                {
                    mFollowingOrCancelFollowing=false;
                    if(succ){
                        viewFavorState.setSelected(false);

                        // The shown count is adjusted locally instead of being fetched again; it
                        // is clamped so that, for example, 0 - 1 = -1 is shown as 0.
                        _baseInfo._subsCount -= 1l;
                        if (_baseInfo._subsCount < 0l) {
                            _baseInfo._subsCount = 0l;
                        }
                        tvFollowNum.setText("订阅 "+_baseInfo._subsCount);
                    }else {
                        ToastUtil.showLENGTH_SHORT(errMessage);
                    }
                }
            });


            // The guard is set after the request has been handed to the manager; the callback
            // above clears it again.
            mFollowingOrCancelFollowing = true;

        }
        else
        {
            UMeng_Tag=UMAnalyticsHelper.kTagSubjectDetailSubscription;

            //要订阅
            _attsManager.subscribe(PubAccountFrom.kOther, _baseInfo,new SubscribedAccountManager.FollowTaskListener()
            {
                @Override
                public void result(boolean succ, String errMessage)
                {
                    mFollowingOrCancelFollowing=false;
                    if(succ){
                        viewFavorState.setSelected(true);

                        // Incremented locally with no refetch; unlike the unsubscribe branch,
                        // there is no clamp here.
                        _baseInfo._subsCount += 1l;
                        tvFollowNum.setText("订阅 "+_baseInfo._subsCount);
                    }else{
                        ToastUtil.showLENGTH_SHORT(errMessage);
                    }
                }
            });

            mFollowingOrCancelFollowing=true;

        }


        //对主题订阅行为友盟数据统计
        UMAnalyticsHelper.reportEvent(this,UMAnalyticsHelper.kEventSubjectDetail,UMeng_Tag);
    }


    @Override
    protected String setTitle()
    {
        // Uses the name from the info passed to open; a later detail refresh does not go back and
        // change the title.
        return _baseInfo._name;
    }

    @Override
    protected void initQueryListView()
    {
        listView.init(_officialAccountArticleList);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode)
    {

        // Day mode picks the day colors and share icon; every other mode value falls through to
        // the night set.
        if(mode== AppAttriManager.SkinModeType.Day){
            viewAccountInfo.setBackgroundResource(R.color.bg_f9);
            tvName.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            tvFollowNum.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            tvBrief.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            lineSplit.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            navigationBar.setRightImageView(getResources().getDrawable(R.drawable.icon_share));
        }else {
            viewAccountInfo.setBackgroundResource(R.color.bg_25);
            tvName.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            tvFollowNum.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            tvBrief.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            lineSplit.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
            navigationBar.setRightImageView(getResources().getDrawable(R.drawable.icon_share_night));
        }

    }
}
