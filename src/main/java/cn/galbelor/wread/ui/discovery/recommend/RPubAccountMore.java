/*
 * A "more" row for one recommendation day. setData stores the day's time and styles the row.
 * Tapping the row reports an analytics event and opens DayRecommendActivity for that day, titled
 * with the formatted date.
 */
package cn.galbelor.wread.ui.discovery.recommend;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.utils.FormatUtils;

public class RPubAccountMore extends FrameLayout{

	private Context mCtx;
	private View layoutItem;
	private TextView tvMore;
	
	/**
	 * The time is read when the click happens, so a recycled row opens whichever day was bound
	 * last.
	 */
	private long mTime;
	
	public RPubAccountMore(Context context) {
		super(context);
		
		mCtx = context;
		
		LayoutInflater.from(context).inflate(R.layout.view_recommend_more_item, this);
		
		layoutItem = findViewById(R.id.layoutItem);
		tvMore = (TextView) findViewById(R.id.tvMore);
		
		layoutItem.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UMAnalyticsHelper.reportEvent(mCtx, "discovery_new_recommend", "查看更多公众号  点击事件");
				// The context must be an Activity, because it is cast here for open.
				DayRecommendActivity.open((Activity) mCtx, mTime, FormatUtils.formatRecommendDate(mTime));
			}
		});
	}
	
	public void setData(long mills) {
		mTime = mills;
		setSkinMode();
	}

	public void setSkinMode() {
		if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
			// Day and night use fixed literal text colours rather than colour resources.
			layoutItem.setBackgroundResource(R.color.bg_f9);
			tvMore.setTextColor(Color.parseColor("#607fa6"));
		} else {
			layoutItem.setBackgroundResource(R.color.bg_25);
			tvMore.setTextColor(Color.parseColor("#3a4c64"));
		}
	}
}
