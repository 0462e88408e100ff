/*
 * Builds and binds one recommended public account row. The constructor inflates the row, wires
 * four click targets to this holder and stores itself as the row's tag so adapters can reuse it.
 * setData fills the texts, up counter and cover from a RecommendPubAccountInfo and then applies
 * the skin. Taps open the recommendation detail, the recommender's member page or the account
 * detail, or toggle an up through RecommendUpTask. The counter is read from RecommendUpManager at
 * bind time, so it changes only when the row is bound again.
 */
package cn.galbelor.wread.ui.discovery.recommend;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.data.Picture;
import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.data.recommend.RecommendPubAccountInfo;
import cn.galbelor.wread.background.discovery.recommend.RecommendUpManager;
import cn.galbelor.wread.background.discovery.recommend.RecommendUpTask;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.ui.my.member.ActivityMember;
import cn.galbelor.wread.ui.pubaccount.detail.ActivityPubAccountDetail;
import cn.galbelor.wread.ui.widget.PubAccountCoverView;

public class RPubAccountItemHolder implements Clearable, View.OnClickListener{

	private Context mCtx;
	/**
	 * This source is passed to the detail screens, and its topicId scopes the up requests.
	 */
	private PubAccountFrom mFrom;
	private View layoutItem;
	private PubAccountCoverView pRPubAccountCover;
	private TextView tvPubTitle;
	private TextView tvRecommender;
	private TextView tvRText;
	private TextView tvUpCount;
	private View vDivide;
	private View vLineBottom;
	private TextView tvRecommendTitle;
	
	private RecommendUpManager mRecommendUpManager;
	
	/**
	 * The row currently bound. Every click handler reads it, so a click before the first setData
	 * would find it null.
	 */
	private RecommendPubAccountInfo mRPubAccountInfo;
	
	public RPubAccountItemHolder(Context context, PubAccountFrom from) {
		mCtx = context;
		mFrom = from;
		mRecommendUpManager = AppInstances.getRecommendUpManager();
		init();
	}

	private void init() {
		// Inflated with no parent, so the row stays detached until an adapter returns it from
		// getView.
		layoutItem = LayoutInflater.from(mCtx).inflate(R.layout.view_recommend_pub_item, null);
		pRPubAccountCover = (PubAccountCoverView) layoutItem.findViewById(R.id.pRPubAccountCover);
		tvPubTitle = (TextView) layoutItem.findViewById(R.id.tvPubTtitle);
		tvRecommender = (TextView) layoutItem.findViewById(R.id.tvRecommender);
		tvRText = (TextView) layoutItem.findViewById(R.id.tvRText);
		tvUpCount = (TextView) layoutItem.findViewById(R.id.tvUpCount);
		vDivide = layoutItem.findViewById(R.id.vDivider);
		vLineBottom = layoutItem.findViewById(R.id.vLineBottom);
		tvRecommendTitle = (TextView) layoutItem.findViewById(R.id.tvRecommendTitle);
		
		tvRecommender.setOnClickListener(this);
		pRPubAccountCover.setOnClickListener(this);
		tvUpCount.setOnClickListener(this);
		layoutItem.setOnClickListener(this);
		// Adapters use this tag to get the holder back from a recycled view.
		layoutItem.setTag(this);
	}
	
	public View getItemView() {
		return layoutItem;
	}
	
	public void setData(RecommendPubAccountInfo info, boolean isLast) {
		mRPubAccountInfo = info;
		
		tvPubTitle.setText(mRPubAccountInfo.pubInfo._name);
		tvRecommender.setText(mRPubAccountInfo.mName);
		// The last row hides the inner divider and shows the bottom line instead; every other row
		// does the reverse.
		vDivide.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);
		vLineBottom.setVisibility(isLast ? View.VISIBLE : View.INVISIBLE);
		// A null or empty recommendation text removes its view entirely, so no blank gap is left.
		if (TextUtils.isEmpty(mRPubAccountInfo.rText)) {
			tvRText.setVisibility(View.GONE);
		} else {
			tvRText.setVisibility(View.VISIBLE);
			tvRText.setText(mRPubAccountInfo.rText);
		}
		
		initUpView();
		Picture cover = mRPubAccountInfo.pubInfo.getCover();
		pRPubAccountCover.setData(cover, mRPubAccountInfo.pubInfo.isAuthenticated());
		
		// The skin is reapplied on every bind because a recycled row may have been styled under
		// the other skin.
		setSkinMode();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutItem:
			RecommendDetailActivity.open(mCtx, mFrom, mRPubAccountInfo);
			break;
		case R.id.tvRecommender:
			ActivityMember.open(mCtx, mRPubAccountInfo.mId);
			break;
		case R.id.tvUpCount:
			onClickUpView();
			break;
		case R.id.pRPubAccountCover:
			ActivityPubAccountDetail.open(mCtx, mRPubAccountInfo.pubInfo, mFrom);
			break;
		default:
			break;
		}
	}

	private void onClickUpView() {
		// If the row is already upped, this tap withdraws the up with no listener, so a failed
		// cancel shows nothing. Otherwise an up is sent, and only a failure shows its message.
		if (mRecommendUpManager.getUpStateBy(mRPubAccountInfo.id)) {
			RecommendUpTask.getInstance().cancelUp(mFrom.topicId, mRPubAccountInfo.id, null);
		} else {
			RecommendUpTask.getInstance().up(mFrom.topicId, mRPubAccountInfo.id, new RecommendUpTask.OnUpTaskListener() {
				
				@Override
				public void onTaskFinished(boolean succ, String msg) {
					if (!succ) {
						ToastUtil.showLENGTH_SHORT(msg);
					}
				}
			});
		}
	}
	
	@Override
	public void clear() {
		// Releases the cover view. Adapters call this through their clearable sets.
		pRPubAccountCover.clear();
	}
	
	private void initUpView() {
		long id = mRPubAccountInfo.id;
		// The state and count are read fresh from the manager on each bind rather than from the
		// info object.
		boolean upped = mRecommendUpManager.getUpStateBy(id);
		int upCount = mRecommendUpManager.getUpCountBy(id);
		Resources resources = mCtx.getResources();
		
		// There are four variants, day or night skin crossed with upped or not. Each sets the same
		// count text but its own background and text colour.
		if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
			if (upped) {
				tvUpCount.setText("" + upCount);
				tvUpCount.setBackgroundResource(R.drawable.up_select_selector);
				tvUpCount.setTextColor(resources.getColor(R.color.bg_red_normal));
			} else {
				tvUpCount.setText("" + upCount);
				tvUpCount.setBackgroundResource(R.drawable.up_noselect_selector);
				tvUpCount.setTextColor(resources.getColor(R.color.text_color_gray_92));
			}
		} else {
			if (upped) {
				tvUpCount.setText("" + upCount);
				tvUpCount.setBackgroundResource(R.drawable.up_select_selector_night);
				tvUpCount.setTextColor(resources.getColor(R.color.bg_red_normal_night));
			} else {
				tvUpCount.setText("" + upCount);
				tvUpCount.setBackgroundResource(R.drawable.up_noselect_selector_night);
				tvUpCount.setTextColor(resources.getColor(R.color.text_color_gray_80));
			}
		}
	}
	
	public void setSkinMode() {
		Resources resources = mCtx.getResources();
		// Styles the row background, title, dividers, heading and recommender link for the current
		// skin. The up counter is styled separately in initUpView.
		if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
			layoutItem.setBackgroundResource(R.drawable.common_item_click_selector);
			tvPubTitle.setTextColor(resources.getColor(R.color.text_color_gray_22));
			vDivide.setBackgroundResource(R.color.divide_line_day);
			vLineBottom.setBackgroundResource(R.color.divide_line_day);
			tvRecommendTitle.setTextColor(resources.getColor(R.color.text_color_gray_80));
			tvRecommender.setTextColor(resources.getColor(R.color.text_color_clickable));
		} else {
			layoutItem.setBackgroundResource(R.drawable.item_click_selector_night);
			tvPubTitle.setTextColor(resources.getColor(R.color.text_color_gray_80));
			vDivide.setBackgroundResource(R.color.divide_line_night);
			vLineBottom.setBackgroundResource(R.color.divide_line_night);
			tvRecommendTitle.setTextColor(resources.getColor(R.color.text_color_gray_50));
			tvRecommender.setTextColor(resources.getColor(R.color.text_color_clickable_night));
		}
	}
	
}
