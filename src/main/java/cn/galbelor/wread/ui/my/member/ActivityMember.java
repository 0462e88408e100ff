/*
 * Shows another member's public profile: avatar, name, favourite count and subscription count.
 * open puts the member id into the intent, and every later step reads it from there. initData
 * posts the id to /user/profile. A successful reply with a member_info object is parsed into
 * memberBaseInfo and drawn by updateView, so the views from getViews must already exist when the
 * reply arrives. Clicks on the follow and favourite rows open list screens for the same id, and
 * each click is reported to analytics.
 */
package cn.galbelor.wread.ui.my.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.MemberBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.discovery.PubAccountCommonList;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.discovery.ActivityOfficialAccountCommonList;
import cn.galbelor.wread.ui.widget.NavigationBar;
import cn.galbelor.wread.ui.widget.PictureView;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMember extends ActivityBase implements View.OnClickListener{
    private NavigationBar navBar;
    private PictureView ivAvatar;
    private TextView tvName;
    private TextView tvFollowNum;
    private TextView tvFavoutiteNum;
    private MemberBaseInfo memberBaseInfo;
    /**
     * The member id is set by open() before the screen starts. Each instance reads its own id
     * from the intent that started it.
     */
    private static final String EXTRA_MEMBER_ID = "member_id";

    public static void open(Context context, long mid) {
        Intent intent = new Intent(context, ActivityMember.class);
        intent.putExtra(EXTRA_MEMBER_ID, mid);
        context.startActivity(intent);
    }

    private long getMemberId() {
        // Falls back to 0 if the intent carries no id, and the profile request is then sent with
        // mid 0.
        return getIntent().getLongExtra(EXTRA_MEMBER_ID, 0L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UMAnalyticsHelper.reportEvent(this, "other_profile", "页面进入事件");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_other_info;
    }

    @Override
    public boolean initData() {
        quaryMemberInfo();
        return true;
    }

    @Override
    public void getViews() {
        navBar = (NavigationBar) findViewById(R.id.navBar);
        ivAvatar = (PictureView)findViewById(R.id.ivAvatar);
        tvName = (TextView)findViewById(R.id.tvBaseName);
        tvFollowNum = (TextView)findViewById(R.id.tvFollowNum);
        tvFavoutiteNum = (TextView)findViewById(R.id.tvFavoutiteNum);
    }

    @Override
    public void initViews() {
        ivAvatar.setMaskBackgroundRes(R.drawable.avatar_mask);
    }

    @Override
    protected void registerListeners() {
        navBar.getLeftView().setOnClickListener(this);
        findViewById(R.id.relaFollow).setOnClickListener(this);
        findViewById(R.id.relaFavourite).setOnClickListener(this);
    }

    private void quaryMemberInfo() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("mid", getMemberId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Header info is added to the same object after mid, so the body sent holds both the
        // member id and the common request fields.
        ServerHelper.fillHeaderInfo(postData);

        HttpEngine engine = AppInstances.getHttpEngine();
        String url = ServerHelper.urlWithSuffix("/user/profile");
        HttpTask focusTask = new PostTask(url, engine, postData, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // A successful reply with no member_info object leaves the views as laid out, with
                // no toast. Only a failed request shows the server's error message.
                if (task.m_result._succ) {
                    JSONObject memberObject = task.m_result._data.optJSONObject("member_info");
                    if(null != memberObject){
                        memberBaseInfo = new MemberBaseInfo(memberObject);
                        updateView();
                    }
                } else {
                    ToastUtil.showLENGTH_SHORT(task.m_result.errMsg());
                }
            }
        });
        focusTask.execute();
    }

    private void updateView() {
        ivAvatar.setData(memberBaseInfo.getCover(), ImageView.ScaleType.CENTER_CROP, true);
        tvName.setText(memberBaseInfo._name);
        // Concatenating with an empty string turns the count into text. If the count is an int,
        // passing it straight to setText would make it be read as a string resource id.
        tvFavoutiteNum.setText(""+memberBaseInfo._favors);
        tvFollowNum.setText(""+memberBaseInfo._subs);
    }

    @Override
    public void onClick(View view) {
        // Stays empty for the back button and unknown ids, so the analytics event at the end is
        // still sent for those clicks, just with an empty label.
        String tag = "";
        switch (view.getId()){
            case R.id.relaFollow:
                tag = "“他的订阅”点击事件";
                // The follow list gets the member id through static setters on its class rather
                // than through the intent, and its event id is set the same way.
                ActivityOfficialAccountCommonList.setMid(getMemberId());
                ActivityOfficialAccountCommonList.open(this,0,PubAccountCommonList.KOfficialAccountDataType.kMemberFollow, PubAccountFrom.kProfile);
                ActivityOfficialAccountCommonList.setEventId("other_profile");
                break;
            case R.id.relaFavourite:
                tag = "“他的收藏”点击事件";
                ActivityMemberFavourite.open(this, getMemberId());
                break;
            // This is the left view of the navigation bar registered in registerListeners, and it
            // acts as the back button.
            case R.id.vgNavbarLeft:
                finish();
                break;
            default:
                break;
        }
        UMAnalyticsHelper.reportEvent(this, "other_profile", tag);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinMode) {
    }
}
