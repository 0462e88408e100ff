/*
 * A subscribe item styled for the recommendation detail. It inflates its own layout tagged with
 * the recommend source and restyles the item border on each skin change. On every follow-state tap
 * it reports an analytics event before passing the tap to the inherited subscribe logic.
 */
package cn.galbelor.wread.ui.discovery.recommend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.pubaccount.item.PubAccountSubscribeItem;

public class PubAccountInRecommendDetail extends PubAccountSubscribeItem{
	
	private Context mCtx;
	private View layoutItem;

	public PubAccountInRecommendDetail(Context context) {
		this(context, null);
	}

	public PubAccountInRecommendDetail(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.view_pubaccount_in_recommend_detail, PubAccountFrom.kRecommend);
		mCtx = context;
		init();
	}

	private void init() {
		layoutItem = findViewById(R.id.layoutItem);
	}
	
	public void setDataAndSkinMode(PubAccountBaseInfo pubAccount) {
		setData(pubAccount);
		setSkinMode();
	}
	
	@Override
	public void setSkinMode() {
		super.setSkinMode();
		
		// Day and night skins use separate border drawables. setDataAndSkinMode applies this right
		// after binding the data.
		if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
			layoutItem.setBackgroundResource(R.drawable.gray_border_white_bg_selector);
		} else {
			layoutItem.setBackgroundResource(R.drawable.gray_border_white_bg_selector_night);
		}
	}
	
	@Override
	protected void onClickViewFollowState() {
		String label;
		// The label is chosen from the icon's selected state before the superclass handles the
		// tap, so the report reflects the state at the moment of the click.
		if (ivSubscribeState.isSelected()) {
			label = "推荐详情 订阅点击事件";
		} else {
			label = "推荐详情 取消订阅 点击事件";
		}
		UMAnalyticsHelper.reportEvent(mCtx, "recommend_detail", label);
		
		super.onClickViewFollowState();
	}
}
