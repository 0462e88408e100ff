/*
 * Builds one row of the recommended official-account list from the shared list item layout, with
 * the subscribe-state icon hidden. The base class fills the common fields, and this class adds the
 * account line and the closing divider. It then colours every view for the current day or night
 * skin.
 */
package cn.galbelor.wread.ui.pubaccount.item;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;

/**
 * description: 推荐中的公众号列表项
 */
public class PubAccountRecommendItem extends PubAccountBaseItem {
    private View layoutItem;
    private TextView tvAccount;
    private View line_split;
    private View lastItemLine;

    public PubAccountRecommendItem(Context context) {
        super(context, R.layout.view_official_account_list_item);
        init();
    }

    private void init() {
        layoutItem = findViewById(R.id.layoutItem);
        // The account text is written into the view whose id is tvSubscribeCount.
        tvAccount = (TextView) findViewById(R.id.tvSubscribeCount);
        line_split = findViewById(R.id.line_split);
        lastItemLine = findViewById(R.id.lastItemLine);

        // 隐藏订阅相关信息
        findViewById(R.id.ivSubscribeState).setVisibility(View.GONE);

        // Runs after the lookups above, since setSkinMode uses all four fields.
        setSkinMode();
    }

    /**
     * Returns this so a caller can build and fill an item in one expression. Passing isLast as
     * true shows the bottom divider, for example only on row 5 of 5.
     */
    public PubAccountRecommendItem setData(PubAccountBaseInfo pubAccount, boolean isLast) {
        super.setData(pubAccount);
        tvAccount.setText("微信号:" + pubAccount._account);
        lastItemLine.setVisibility(isLast ? View.VISIBLE : View.GONE);
        return this;
    }

    @Override
    public void setSkinMode() {
        super.setSkinMode();

        // Each branch sets the same four views, so a view added here needs a colour in both modes.
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
            layoutItem.setBackgroundResource(R.drawable.common_item_click_selector);
            tvAccount.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            line_split.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            lastItemLine.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
        } else {
            layoutItem.setBackgroundResource(R.drawable.item_click_selector_night);
            tvAccount.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            line_split.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
            lastItemLine.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
        }
    }
}
