/*
 * Inflates and holds one rank-list row: cover, name, intro and a divider. The holder stores itself
 * as the root view's tag, so code holding only the view can recover it. setData binds a
 * RankInfoBase and reapplies day or night colours on every bind. clear releases the cover image.
 */
package cn.galbelor.wread.ui.discovery.rank;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.discovery.rank.RankInfoBase;
import cn.galbelor.wread.ui.widget.PictureView;

/**
 * 排行榜item
 */
public class RankInfoItemHolder implements Clearable {

	View layoutItem;

	PictureView pvCover;

	TextView tvName;

	TextView tvIntro;

	View divider;

	RankInfoBase mData;

	public RankInfoItemHolder(Context context) {
		init(context);
	}

	private void init(Context context) {
		// Inflated with a null parent, so the XML root's layout params are not applied until the
		// view is added to a list.
		layoutItem = LayoutInflater.from(context).inflate(R.layout.view_rank_info_item, null);
		pvCover = (PictureView) layoutItem.findViewById(R.id.pvCover);
		tvName = (TextView) layoutItem.findViewById(R.id.tvName);
		tvIntro = (TextView) layoutItem.findViewById(R.id.tvIntro);
		divider = layoutItem.findViewById(R.id.divider);

		// Lets code that holds only the view get this holder back through getTag().
		layoutItem.setTag(this);
	}

	public View getItemView() {
		return layoutItem;
	}

	public void setData(RankInfoBase data, boolean isLast) {
		mData = data;

		// CENTER_CROP fills the cover area; the trailing true differs from the category rows,
		// which pass false.
		pvCover.setData(data.avatar(), ImageView.ScaleType.CENTER_CROP, true);
		tvName.setText(data.name);
		tvIntro.setText(data.intro());
		if (isLast) {
			// INVISIBLE keeps the divider's space, so the last row keeps the same height as the
			// others.
			divider.setVisibility(View.INVISIBLE);
		} else {
			divider.setVisibility(View.VISIBLE);
		}

		// Runs on every bind because a reused row may have been painted under an older skin mode.
		setSkinMode();
	}

	/**
	 * Returns the record from the latest setData call, or null if none has been bound.
	 */
	public RankInfoBase getData() {
		return mData;
	}

	private void setSkinMode() {
		Resources resources = layoutItem.getResources();

		if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
			layoutItem.setBackgroundResource(R.drawable.common_item_click_selector);
			tvName.setTextColor(resources.getColor(R.color.text_color_gray_22));
			tvIntro.setTextColor(resources.getColor(R.color.text_color_gray_80));
			divider.setBackgroundResource(R.color.divide_line_day);
		} else {
			layoutItem.setBackgroundResource(R.drawable.item_click_selector_night);
			tvName.setTextColor(resources.getColor(R.color.text_color_gray_80));
			tvIntro.setTextColor(resources.getColor(R.color.text_color_gray_50));
			divider.setBackgroundResource(R.color.divide_line_night);
		}
	}

	@Override
	public void clear() {
		pvCover.clear();
	}

}
