/*
 * Inflates and holds a section title row with a name and an optional info line. It stores itself
 * as the view's tag. setData binds both texts and reapplies skin colours on each call.
 */
package cn.galbelor.wread.ui.discovery.rank;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;

/**
 * titleItem
 */
public class RankTitleItemHolder {

	View layoutItem;

	TextView tvName;

	TextView tvInfo;

	public RankTitleItemHolder(Context context) {
		init(context);
	}

	private void init(Context context) {
		layoutItem = LayoutInflater.from(context).inflate(R.layout.view_rank_title_item, null);
		tvName = (TextView) layoutItem.findViewById(R.id.tvName);
		tvInfo = (TextView) layoutItem.findViewById(R.id.tvInfo);

		// Lets code holding only the row view get back to this holder.
		layoutItem.setTag(this);
	}

	public View getItemView() {
		return layoutItem;
	}

	public void setData(String name, String info) {
		tvName.setText(name);
		// A null or empty info hides the line with GONE, so it takes no space and the name stands
		// alone.
		if (TextUtils.isEmpty(info)) {
			tvInfo.setVisibility(View.GONE);
		} else {
			tvInfo.setVisibility(View.VISIBLE);
			tvInfo.setText(info);
		}
		// Recoloured on each bind, because a reused title row may carry colours from the other
		// skin mode.
		setSkinMode();
	}

	private void setSkinMode() {
		Resources resources = layoutItem.getResources();

		if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
			tvName.setTextColor(resources.getColor(R.color.text_color_gray_22));
			tvInfo.setTextColor(resources.getColor(R.color.gray_b2));
		} else {
			tvName.setTextColor(resources.getColor(R.color.text_color_gray_80));
			tvInfo.setTextColor(resources.getColor(R.color.text_color_gray_50));
		}
	}

}
