/*
 * Renders one recommended public account as a list row: the account name, the recommender,
 * optional recommendation text, the cover and an up-vote count, styled for the current day or
 * night skin. The constructor inflates the layout and routes four click targets to onClick. Every
 * click branch reads the info stored by setData, so setData must run before the row can be
 * clicked. A row click opens the recommendation detail, and recommender and cover clicks open
 * member and account pages. A count click toggles the up-vote, and analytics events are reported
 * only when the row sits in ActivityDiscovery.
 */
package cn.galbelor.wread.ui.discovery.recommend;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.data.Picture;
import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.data.recommend.RecommendPubAccountInfo;
import cn.galbelor.wread.background.discovery.recommend.RecommendUpManager;
import cn.galbelor.wread.background.discovery.recommend.RecommendUpTask;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.discovery.ActivityDiscovery;
import cn.galbelor.wread.ui.my.member.ActivityMember;
import cn.galbelor.wread.ui.pubaccount.detail.ActivityPubAccountDetail;
import cn.galbelor.wread.ui.widget.PubAccountCoverView;

public class RPubAccountItem extends FrameLayout implements Clearable, View.OnClickListener {


	private View layoutItem;
	private PubAccountCoverView pRPubAccountCover;
	private TextView tvPubTtitle;
	private TextView tvRecommender;
	private TextView tvRText;
	private TextView tvUpCount;
	private View vDivide;
	private TextView tvRecommendTitle;
	

	private RecommendPubAccountInfo mRPubAccountInfo;
	
	/**
	 * Checked against activity classes to choose the detail source code and whether to report
	 * analytics, and cast to Activity to open the detail page.
	 */
	private Context mCtx;
	
	private RecommendUpManager mRecommendUpManager;

	public RPubAccountItem(Context context) {
		super(context);
		mCtx = context;
		commentInit();
		
		mRecommendUpManager=AppInstances.getRecommendUpManager();
	}

	private void commentInit() {
		// Inflating with this view as root attaches the layout's children to it, which is what
		// lets the findViewById calls below find them.
		LayoutInflater.from(mCtx).inflate(R.layout.view_recommend_pub_item, this);

		layoutItem = findViewById(R.id.layoutItem);
		pRPubAccountCover = (PubAccountCoverView) findViewById(R.id.pRPubAccountCover);
		tvPubTtitle = (TextView) findViewById(R.id.tvPubTtitle);
		tvRecommender = (TextView) findViewById(R.id.tvRecommender);
		tvRText = (TextView) findViewById(R.id.tvRText);
		tvUpCount = (TextView) findViewById(R.id.tvUpCount);
		vDivide=findViewById(R.id.line_split);
		tvRecommendTitle = (TextView) findViewById(R.id.tvRecommendTitle);
		

		tvRecommender.setOnClickListener(this);
		pRPubAccountCover.setOnClickListener(this);
		tvUpCount.setOnClickListener(this);
		layoutItem.setOnClickListener(this);
	}
	

	/**
	 * Rebinds every displayed field and reapplies the skin, so a reused row shows only the new
	 * item's data and colors.
	 */
	public void setData(RecommendPubAccountInfo info) {
		mRPubAccountInfo = info;
		
		

		tvPubTtitle.setText(mRPubAccountInfo.pubInfo._name);
		tvRecommender.setText(mRPubAccountInfo.mName);
		// isEmpty covers both null and ""; GONE removes the text view's space rather than leaving
		// a blank gap.
		if(TextUtils.isEmpty(mRPubAccountInfo.rText)){
			tvRText.setVisibility(View.GONE);
		}else{
			tvRText.setVisibility(View.VISIBLE);
			tvRText.setText(mRPubAccountInfo.rText);
		}

		// The up state and count come from the shared manager by id, not from the info object, so
		// they reflect earlier up-votes.
		initUpView();	

		Picture cover=mRPubAccountInfo.pubInfo.getCover();

		pRPubAccountCover.setData(cover,mRPubAccountInfo.pubInfo.isAuthenticated());
		
		setSkinMode();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.layoutItem:
			// The hosting activity picks the source code passed on: 102 from discovery, 101 from
			// the daily recommendation page; in any other context a row click does nothing.
			if(ActivityDiscovery.class.isInstance(mCtx)){
				RecommendDetailActivity.open((Activity) mCtx, mRPubAccountInfo,
						102);
			}else if(DayRecommendActivity.class.isInstance(mCtx)){
				RecommendDetailActivity.open((Activity) mCtx, mRPubAccountInfo,
						101);
			}
			break;
		case R.id.tvRecommender:
			if (ActivityDiscovery.class.isInstance(mCtx)) {
				UMAnalyticsHelper.reportEvent(mCtx,UMAnalyticsHelper.kEventDiscoveryRecommend,UMAnalyticsHelper.kTagRecommendClickNickName);
			}
			ActivityMember.open(mCtx, mRPubAccountInfo.mId);
			break;
		case R.id.tvUpCount:
			onClickUpView();
			break;
		case R.id.pRPubAccountCover:
			if (ActivityDiscovery.class.isInstance(mCtx)) {
				UMAnalyticsHelper.reportEvent(mCtx,UMAnalyticsHelper.kEventDiscoveryRecommend,UMAnalyticsHelper.kTagRecommendClickCover);
			}
			ActivityPubAccountDetail.open(mCtx, mRPubAccountInfo.pubInfo, PubAccountFrom.kRecommend);
			break;
		default:
			break;
		}
	}
	
	private void onClickUpView(){
		// The manager's current state decides the action: an item already upped is cancelled,
		// otherwise it is upped; the count shown here is only redrawn the next time setData runs.
		if(mRecommendUpManager.getUpStateBy(mRPubAccountInfo.id)){
			if (ActivityDiscovery.class.isInstance(mCtx)) {
				UMAnalyticsHelper.reportEvent(mCtx,UMAnalyticsHelper.kEventDiscoveryRecommend,UMAnalyticsHelper.kTagRecommendClickCancelUp);
			}
			RecommendUpTask.getInstance().cancelUp(mRPubAccountInfo.id, null);
		}else{
			if (ActivityDiscovery.class.isInstance(mCtx)) {
				UMAnalyticsHelper.reportEvent(mCtx,UMAnalyticsHelper.kEventDiscoveryRecommend,UMAnalyticsHelper.kTagRecommendClickUp);
			}
			RecommendUpTask.getInstance().up(mRPubAccountInfo.id, null);
		}
	}


	@Override
	public void clear() {
		// Only the cover's resources are released; the stored info and text are kept.
		pRPubAccountCover.clear();
	}
	
	private void initUpView(){
		long id=mRPubAccountInfo.id;
		boolean upped=mRecommendUpManager.getUpStateBy(id);
		int upCount=mRecommendUpManager.getUpCountBy(id);
		// Skin and up state select one of four background and color pairs; the text is the plain
		// count in each case, e.g. a count of 7 shows "7".
		if(AppInstances.getAppAttriManager().currentSkinIsDayMode()){
			if(upped){
				tvUpCount.setText("" + upCount);
				tvUpCount.setBackgroundResource(R.drawable.up_select_selector);
				tvUpCount.setTextColor(getResources().getColor(
						R.color.bg_red_normal));
			}else{
				tvUpCount.setText("" + upCount);
				tvUpCount.setBackgroundResource(R.drawable.up_noselect_selector);
				tvUpCount.setTextColor(getResources().getColor(
						R.color.text_color_gray_92));
			}
		}else{
			if(upped){
				tvUpCount.setText("" + upCount);
				tvUpCount.setBackgroundResource(R.drawable.up_select_selector_night);
				tvUpCount.setTextColor(getResources().getColor(
						R.color.bg_red_normal_night));
			}else{
				tvUpCount.setText("" + upCount);
				tvUpCount.setBackgroundResource(R.drawable.up_noselect_selector_night);
				tvUpCount.setTextColor(getResources().getColor(
						R.color.text_color_gray_80));
			}
		}
	}

	/**
	 * Restyles the row background, title, divider, section title and recommender; the up count is
	 * styled separately in initUpView, so calling this alone after a skin change leaves the
	 * count's colors as they were.
	 */
	public void setSkinMode(){
		if(AppInstances.getAppAttriManager().currentSkinIsDayMode()){
			layoutItem.setBackgroundResource(R.drawable.common_item_click_selector);
			tvPubTtitle.setTextColor(getResources().getColor(R.color.text_color_gray_22));
			vDivide.setBackgroundResource(R.color.divide_line_day);
			tvRecommendTitle.setTextColor(getResources().getColor(R.color.text_color_gray_80));
			tvRecommender.setTextColor(getResources().getColor(R.color.text_color_clickable));
		}else{
			layoutItem.setBackgroundResource(R.drawable.item_click_selector_night);
			tvPubTtitle.setTextColor(getResources().getColor(R.color.text_color_gray_80));
			vDivide.setBackgroundResource(R.color.divide_line_night);
			tvRecommendTitle.setTextColor(getResources().getColor(R.color.text_color_gray_50));
			tvRecommender.setTextColor(getResources().getColor(R.color.text_color_clickable_night));
		}
	}
	
}
