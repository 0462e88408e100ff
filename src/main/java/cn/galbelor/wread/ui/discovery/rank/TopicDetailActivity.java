/*
 * Shows one topic: a header with the topic's brief, above a list of recommended public accounts.
 * The static open method launches it with a serialized TopicInfo. The base activity then calls
 * initData, getViews, initViews and registerListeners, and onCreate starts the first load. A
 * logged-in user can add an account through a separate screen. Guests are sent to login first, and
 * onActivityResult chains login into that screen, then refreshes the list when an account was
 * added. Share, skin changes and recommendation-state updates all redraw or act on the same
 * adapter.
 */
package cn.galbelor.wread.ui.discovery.rank;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.discovery.rank.TopicInfo;
import cn.galbelor.wread.background.discovery.rank.TopicPubAccountList;
import cn.galbelor.wread.background.discovery.recommend.RecommendUpManager;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.discovery.recommend.RPubAccountAdapter;
import cn.galbelor.wread.ui.discovery.recommend.RecommendPubAccountActivity;
import cn.galbelor.wread.ui.my.account.ActivityLogin;
import cn.galbelor.wread.ui.utils.ShareHelper;

/**
 * 专题详情
 */
public class TopicDetailActivity extends ActivityBase implements RecommendUpManager.OnUpStateUpdateListener, View.OnClickListener {

    private static final String kKeyTopicInfo = "topicInfo";

    /**
     * Request codes that onActivityResult uses to tell which launched screen has returned.
     */
    private static final int kRequestCodeLogin = 1;
    private static final int kRequestCodeAddPubAccount = 2;

	private TextView tvBrief;

	private QueryListView qlvRecommend;

	private TopicInfo mTopicInfo;
	private TopicPubAccountList mList;
	private RPubAccountAdapter mAdapter;

	private View vAdd;

	public static void open(Context context, TopicInfo topicInfo) {
		Intent intent = new Intent(context, TopicDetailActivity.class);
		intent.putExtra(kKeyTopicInfo, topicInfo);
		context.startActivity(intent);

        String event_value = "专题 %s 进入";
        event_value = String.format(event_value, topicInfo.name);
        UMAnalyticsHelper.reportEvent(context, "topic", event_value);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts the first load only when setup has not already begun finishing the activity.
		if (!isFinishing()) {
			qlvRecommend.refresh();
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_topic_detail;
	}

	@Override
	protected boolean initData() {

		mTopicInfo = (TopicInfo) getIntent().getSerializableExtra(kKeyTopicInfo);

        mList = new TopicPubAccountList(mTopicInfo.tid);

        PubAccountFrom from = PubAccountFrom.kTopic;
        // Writes the topic id onto the static kTopic value before handing it to the adapter as the
        // account source.
        from.topicId = mTopicInfo.tid;
        mAdapter = new RPubAccountAdapter(this, mList, from);

		return true;
	}

	@Override
	protected void getViews() {

		// Inflated without a parent; its brief is filled in initViews.
		View header = View.inflate(this, R.layout.view_topic_detail_header, null);
		tvBrief = (TextView) header.findViewById(R.id.tvBrief);

		qlvRecommend = (QueryListView) findViewById(R.id.qlvRecommend);
		// The header is added here, before initViews passes the list and adapter to
		// qlvRecommend.init.
		qlvRecommend.listView().addHeaderView(header);
		vAdd = findViewById(R.id.vAdd);
	}

	@Override
	protected void initViews() {

		navBar.setLeftTextView(mTopicInfo.name);

		tvBrief.setText(mTopicInfo.brief);

		qlvRecommend.init(mList, mAdapter);
	}

	@Override
	protected void registerListeners() {
		// Pairs with the unregister call in onDestroy; while registered, recommendation changes
		// redraw the list.
		AppInstances.getRecommendUpManager().registerOnUpStateUpdateListener(this);

		vAdd.setOnClickListener(this);
        navBar.getRightView().setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mAdapter.clear();
		AppInstances.getRecommendUpManager().unregisterOnUpStateUpdateListener(this);
	}

	@Override
	protected void changeRootViewBGBy(AppAttriManager.SkinModeType mode) {

		if (mode == AppAttriManager.SkinModeType.Day) {
			mRootView.setBackgroundColor(getResources().getColor(R.color.bg_f9));
		} else if (mode == AppAttriManager.SkinModeType.Night) {
			mRootView.setBackgroundColor(getResources().getColor(R.color.bg_25));
		}
	}

	@Override
	protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {

		// Rebinding every visible row lets each row pick up the new skin.
		mAdapter.notifyDataSetChanged();

		if (mode == AppAttriManager.SkinModeType.Day) {
			vAdd.setBackgroundResource(R.drawable.add_selector);
			navBar.setRightImageResource(R.drawable.icon_share);
		} else {
			vAdd.setBackgroundResource(R.drawable.add_selector_night);
			navBar.setRightImageResource(R.drawable.icon_share_night);
		}
	}

	@Override
	public void onUpStateUpdate() {

		// Redraws rows so they show the latest recommendation state from the manager.
		mAdapter.notifyDataSetChanged();

	}

	@Override
	public void onClick(View v) {

        switch (v.getId()) {
            case R.id.vAdd:
                tryRecommendPubAccount();
                break;

            case R.id.vgNavbarRight:
                doShare();
                break;

            default:
                break;
        }
	}


    public void tryRecommendPubAccount() {

        if (AppInstances.getAccount().isGuest()) {
            // Guests go to login first; a successful login result reopens the recommend screen
            // from onActivityResult.
            ActivityLogin.open(this, kRequestCodeLogin, "请先登录哦");
        } else {
            RecommendPubAccountActivity.open(this, kRequestCodeAddPubAccount, mTopicInfo.tid, null);
        }
    }

    private void doShare() {
        String event_value = "专题 %s 分享";
        event_value = String.format(event_value, mTopicInfo.name);
        UMAnalyticsHelper.reportEvent(this, "topic", event_value);

        // For topic id 12 this gives the share prefix followed by
        // "ranklist.html?type=topic&id=12".
        String targetUrl = ServerHelper.getShareUrlPrefix() + "ranklist.html?type=topic&id=" + mTopicInfo.tid;
        Bitmap bitmap = mTopicInfo.avatar().getBitmap();
        // Falls back to the bundled logo when the topic avatar has no bitmap.
        if (null == bitmap) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
        }

        String msg = mTopicInfo.shareText;

        ShareHelper shareHelper = new ShareHelper(this);
        shareHelper.setShareContent(msg, targetUrl, bitmap);
        shareHelper.setExtraShareContent(msg, targetUrl);
        shareHelper.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (kRequestCodeLogin == requestCode) {
            if (RESULT_OK == resultCode) {
                // Completes the flow a guest started with tryRecommendPubAccount; a cancelled
                // login does nothing.
                RecommendPubAccountActivity.open(this, kRequestCodeAddPubAccount, mTopicInfo.tid, null);
            }
        }
        else if (kRequestCodeAddPubAccount == requestCode) {
            if (RESULT_OK == resultCode) {
                // A successful add reloads the topic's accounts so the new one can appear.
                mList.refresh();
            }
        }
    }
}
