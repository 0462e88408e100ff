/*
 * Shows another member's profile for the id that open stores in a static field. initData posts
 * that id to the profile endpoint; on success the callback builds the member from the response and
 * fills in the name, counts and avatar, and the avatar may arrive later through the download
 * listener. Clicking the follow or favourite row opens a list screen for the same member id, and
 * each click is reported to analytics. changeViewsSkinModeTo recolors the rows, dividers and texts
 * for day or night.
 */
package cn.galbelor.wread.ui.member;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.BaseList;
import cn.galbelor.wread.background.data.MemberBaseInfo;
import cn.galbelor.wread.background.discovery.OfficialAccountCommonList;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.picture.Picture;
import cn.galbelor.wread.background.utils.ServerConfig;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.discovery.ActivityOfficialAccountCommonList;
import cn.galbelor.wread.ui.widget.NavigationBar;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMember extends ActivityBase implements
        View.OnClickListener, Picture.PictureDownloadListener,
        BaseList.OnListUpdateListener {

    private ImageView ivAvatar;
	private TextView tvName;
	private TextView tvFollow;
    private TextView tvFavoutite;
	private TextView tvFollowNum;
	private TextView tvFavoutiteNum;
    private RelativeLayout linearLogined;

	private LinearLayout linearAvatarAndNickName;
	private RelativeLayout relaFollow;
	private RelativeLayout relaFavourite;
	private View line1;
	private View line2;
	private MemberBaseInfo memberBaseInfo;

	private NavigationBar navBar;

    /**
     * These are static so that open can set them before the activity exists; every instance reads
     * the values from the latest open call.
     */
    private static Context _context;
    private static long mid;

    /**
     * Starting this activity any other way leaves mid at its previous value, or at 0 if open was
     * never called.
     */
    public static void open(Context context,long mid) {
        _context = context.getApplicationContext();
        ActivityMember.mid = mid;
        Intent intent = new Intent(context, ActivityMember.class);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The event is reported with the application context of the caller given to open, not with this activity.
        UMAnalyticsHelper.reportEvent(_context,UMAnalyticsHelper.kEventOtherProfile,UMAnalyticsHelper.kTagOtherProfileEnter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_other_info;
    }

    @Override
    public boolean initData() {
        // This only starts the request; the views are filled later in the task's callback.
        quaryMemberInfo();
        return true;
    }

	@Override
	public void getViews() {
		navBar = (NavigationBar) findViewById(R.id.navBar);
		ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
		linearLogined = (RelativeLayout) findViewById(R.id.linearLogined);
		relaFollow = (RelativeLayout) findViewById(R.id.relaFollow);
		relaFavourite = (RelativeLayout) findViewById(R.id.relaFavourite);
		tvName = (TextView) findViewById(R.id.tvBaseName);

		linearAvatarAndNickName = (LinearLayout) findViewById(R.id.linearAvatarAndNickName);
		tvFollowNum = (TextView) findViewById(R.id.tvFollowNum);
		tvFavoutiteNum = (TextView) findViewById(R.id.tvFavoutiteNum);

		line1 = findViewById(R.id.line1);
		line2 = findViewById(R.id.line2);

		tvFollow = (TextView) findViewById(R.id.tvFollow);
		tvFavoutite = (TextView) findViewById(R.id.tvFavoutite);
	}

	@Override
	public void initViews() {

	}

    @Override
    protected void registerListeners(){
        navBar.getLeftView().setOnClickListener(this);
        linearAvatarAndNickName.setOnClickListener(this);
        relaFollow.setOnClickListener(this);
        relaFavourite.setOnClickListener(this);
    }

    /**
     * Uses the cover picture's bitmap if it is already present; otherwise this activity registers
     * as listener and starts a download, and onPictureDownloadFinish sets the image later.
     */
    private void initAvatar() {
        Picture picture = memberBaseInfo.getCover();
        Bitmap bitmap = picture.getBitmap();
        if (bitmap != null) {
            ivAvatar.setImageBitmap(bitmap);
        } else {
            picture.registerPictureDownloadListener(this);
            picture.download(false);
        }
    }

    private void quaryMemberInfo() {
        JSONObject postData = new JSONObject();
        try {
            // If put fails, the exception is only printed and the request is still sent without
            // the id.
            postData.put("mid", mid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Adds the common header fields to the same body before it is posted.
        ServerConfig.fillHeaderInfo(postData);
        HttpEngine engine = AppInstances.getHttpEngine();
        String url = ServerConfig.urlWithSuffix("/user/profile");
        final HttpTask focusTask = new PostTask(url, engine, postData,
                new HttpTask.Listener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        // On success the member is parsed from the member_info object of the
                        // response data and the screen is filled in; on failure a short toast
                        // shows the error message and the views stay as they were.
                        if (task.m_result._succ) {
                            JSONObject object = task.m_result._data;
                            JSONObject memberObject = task.m_result._data.optJSONObject("member_info");
                            memberBaseInfo = new MemberBaseInfo(memberObject);
                            updateView();
                        } else {
                            ToastUtil.showLENGTH_SHORT(task.m_result.errMsg());
                        }
                    }
                });
        focusTask.execute();
    }

    /**
     * Runs only after a successful request has set memberBaseInfo, so the logged-in section
     * becomes visible only once data is present.
     */
    private void updateView(){
        initAvatar();

        linearLogined.setVisibility(View.VISIBLE);

        tvName.setText(memberBaseInfo._name);

        // Counts become text by concatenation with an empty string, so 12 shows as "12".
        tvFavoutiteNum.setText(memberBaseInfo._favors+"");

        tvFollowNum.setText(memberBaseInfo._subs + "");

    }

    @Override
    public void onClick(View view) {
        // The tag stays empty unless the follow or favourite row was clicked, and the event below
        // is still reported for every click that reaches this method, the back button included.
        String tag = "";
        switch (view.getId()){
            case R.id.relaFollow:{
                tag = UMAnalyticsHelper.kTagOtherProfileOtherSubscribe;
                // The member id reaches the follow list through a static setter before the list
                // opens, and the event id is set right after the open call.
                ActivityOfficialAccountCommonList.setMid(mid);
                ActivityOfficialAccountCommonList.open(this,0,OfficialAccountCommonList.KAlbumRequestType.kMemberFollow,true);
                ActivityOfficialAccountCommonList.setEventId(UMAnalyticsHelper.kEventOtherProfile);
            }
            break;

            case R.id.relaFavourite:{
                tag = UMAnalyticsHelper.kTagOtherProfileOtherCollection;
                // The favourites screen receives the same member id through its own open method.
                ActivityMemberFavourite.open(this,mid);
            }
            break;
            case R.id.vgNavbarLeft:{
                finish();
            }
            break;

        }
        UMAnalyticsHelper.reportEvent(_context,UMAnalyticsHelper.kEventOtherProfile,tag);
    }

    @Override
    public void onPictureDownloadFinish(Picture pic, boolean res, String tips) {
        if (res) {
            ivAvatar.setImageBitmap(pic.getBitmap());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListUpdate() {

    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
        if (mode == AppAttriManager.SkinModeType.Day) {
            linearAvatarAndNickName.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.common_item_click_selector));
            relaFollow.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.common_item_click_selector));
            relaFavourite.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.common_item_click_selector));
            line1.setBackgroundColor(getResources().getColor(
                    R.color.divide_line_day));
            line2.setBackgroundColor(getResources().getColor(
                    R.color.divide_line_day));

            tvName.setTextColor(getResources().getColor(R.color.gray_b2));
            tvFollow.setTextColor(
                    getResources().getColor(R.color.text_color_gray_22));
            tvFavoutite.setTextColor(
                    getResources().getColor(R.color.text_color_gray_22));
            tvFavoutiteNum.setTextColor(getResources().getColor(R.color.gray_b2));
            tvFollowNum.setTextColor(getResources().getColor(R.color.gray_b2));

        } else {
            linearAvatarAndNickName.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.item_click_selector_night));
            line1.setBackgroundColor(getResources().getColor(
                    R.color.divide_line_night));
            line2.setBackgroundColor(getResources().getColor(
                    R.color.divide_line_night));
            relaFollow.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.item_click_selector_night));
            relaFavourite.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.item_click_selector_night));

            tvName.setTextColor(getResources().getColor(
                    R.color.text_color_gray_50));
            tvFollow.setTextColor(
                    getResources().getColor(R.color.text_color_gray_50));
            tvFavoutite.setTextColor(
                    getResources().getColor(R.color.text_color_gray_50));
            tvFavoutiteNum.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            tvFollowNum.setTextColor(getResources().getColor(R.color.text_color_gray_50));
        }
    }
}
