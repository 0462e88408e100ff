/*
 * Shows the public accounts in one ranking, chosen by the RankInfo passed through the intent. The
 * static open method starts the screen and reports an entry event. The base container then calls
 * initData, createQueryListView and initQueryListView to load the list through a PubAccountAdapter
 * in rank mode. The nav bar's right button shares a link to this ranking. The share icon follows
 * the skin mode. The adapter is cleared when the activity is destroyed.
 */
package cn.galbelor.wread.ui.discovery.rank;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.discovery.rank.RankInfo;
import cn.galbelor.wread.background.discovery.rank.RankPubAccountList;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.common.ActivityQueryListViewContainer;
import cn.galbelor.wread.ui.pubaccount.PubAccountAdapter;
import cn.galbelor.wread.ui.utils.ShareHelper;

/**
 * 公众号排行榜
 */

public class RankPubAccountListActivity extends ActivityQueryListViewContainer {

    /**
     * Intent extra key shared by open and initData; the two must match or initData gets null.
     */
    private static final String kKeyRankInfo = "rankInfo";

    /**
     * Set in initData and then read by setTitle and doShare.
     */
    private RankInfo mRankInfo;

    private RankPubAccountList mList;

    private PubAccountAdapter mAdapter;

    public static void open(Context context, RankInfo rankInfo) {
        Intent intent = new Intent(context, RankPubAccountListActivity.class);
        intent.putExtra(kKeyRankInfo, rankInfo);
        context.startActivity(intent);

        String event_value = "%s 进入";
        // With a ranking named "Top", the value is "Top 进入".
        event_value = String.format(event_value, rankInfo.name);
        UMAnalyticsHelper.reportEvent(context, "discovery_rank_new", event_value);
    }

    @Override
    protected boolean initData() {
        mRankInfo = (RankInfo) getIntent().getSerializableExtra(kKeyRankInfo);
        // The rank type picks which ranking the list queries; the adapter is told the same type
        // below.
        mList = new RankPubAccountList(mRankInfo.type);

        mAdapter = new PubAccountAdapter(this, mList, PubAccountFrom.kRank, PubAccountAdapter.Type.kRank);
        mAdapter.setRankType(mRankInfo.type);

        // Returning true lets setup continue.
        return true;
    }

    @Override
    protected QueryListView createQueryListView() {
        // A plain QueryListView, with no category-specific click handling.
        return new QueryListView(this);
    }

    @Override
    protected String setTitle() {
        return mRankInfo.name;
    }

    @Override
    protected void initQueryListView() {
        queryListView.init(mList, mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the adapter's resources after the base class has finished its own teardown.
        mAdapter.clear();
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();

        // Routes the nav bar's right button into onClick, where its id selects sharing.
        navBar.getRightView().setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.vgNavbarRight:
                doShare();
                break;

            default:
                // Other clicks fall back to the base class handling.
                super.onClick(v);
                break;
        }
    }

    private void doShare() {
        String event_value = "%s 分享";
        event_value = String.format(event_value, mRankInfo.name);
        UMAnalyticsHelper.reportEvent(this, "discovery_rank_new", event_value);

        // For rank type 5 this gives the share prefix followed by "ranklist.html?type=rank&id=5".
        String targetUrl = ServerHelper.getShareUrlPrefix() + "ranklist.html?type=rank&id=" + mRankInfo.type;
        Bitmap bitmap = mRankInfo.avatar().getBitmap();
        // When the ranking's avatar has no bitmap, the bundled share logo is used instead.
        if (null == bitmap) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
        }

        String msg = mRankInfo.shareText;

        ShareHelper shareHelper = new ShareHelper(this);
        shareHelper.setShareContent(msg, targetUrl, bitmap);
        // The same text and link are set as the extra share content alongside the main content.
        shareHelper.setExtraShareContent(msg, targetUrl);
        shareHelper.show();
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType mode) {
        // Only the share icon changes here; the Day check means any other mode gets the night
        // icon.
        if (mode == AppAttriManager.SkinModeType.Day) {
            navBar.setRightImageResource(R.drawable.icon_share);
        } else {
            navBar.setRightImageResource(R.drawable.icon_share_night);
        }
    }

}
