/*
 * A date header row for one recommendation day. setData shows the formatted date and reapplies the
 * day or night colours.
 */
package cn.galbelor.wread.ui.discovery.recommend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.ui.utils.FormatUtils;

public class RPubAccountTime extends FrameLayout{

	private View layoutItem;
	private TextView tvTime;
	
	public RPubAccountTime(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_recommend_time_item, this);
		
		layoutItem = findViewById(R.id.layoutItem);
		tvTime = (TextView) findViewById(R.id.tvTime);
	}
	
	public void setData(long mills) {
		// The skin is reapplied on each bind because RecommendAdapter reuses these rows across
		// skin changes.
		tvTime.setText(FormatUtils.formatRecommendDate(mills));
		setSkinMode();
	}
	
	public void setSkinMode() {
		// The backgrounds are the same as the more row's, so a day's header and footer share one
		// look.
		if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
			layoutItem.setBackgroundResource(R.color.bg_f9);
			tvTime.setTextColor(getResources().getColor(R.color.gray_b2));
		} else {
			layoutItem.setBackgroundResource(R.color.bg_25);
			tvTime.setTextColor(getResources().getColor(R.color.text_color_gray_50));
		}
	}
}
