/*
 * Renders one category row from an inflated layout. setAlbum stores the category, loads its cover
 * and shows its name, and getTag returns that stored category so list click handlers can read it
 * back. Day or night colours and backgrounds are applied at construction through setSkinMode,
 * which can be called again after a skin change. clear releases the cover picture.
 */
package cn.galbelor.wread.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.CategoryBaseInfo;
import cn.galbelor.wread.ui.widget.PictureView;

public class CategoryListItem extends LinearLayout implements Clearable {
    private PictureView viewCategoryCover;
    private TextView categoryName;
    private LinearLayout linearItem;
    private CategoryBaseInfo _category;
    private View line_split;

    public CategoryListItem(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // The layout must be inflated into this view before the lookups below, or each
        // findViewById would return null.
        LayoutInflater.from(context).inflate(R.layout.view_category_list_item, this);

        viewCategoryCover = (PictureView) findViewById(R.id.categoryCover);
        categoryName = (TextView) findViewById(R.id.categoryName);
        linearItem = (LinearLayout) findViewById(R.id.linear_item);
        line_split = findViewById(R.id.line_split);

        // This must follow the lookups, because it sets colours and backgrounds on the name,
        // divider and item views.
        setSkinMode();
    }

    public void setAlbum(CategoryBaseInfo category) {
        _category = category;

        viewCategoryCover.setData(category.getCover(), ImageView.ScaleType.FIT_CENTER, false);
        categoryName.setText(_category.categoryName);
    }

    @Override
    public Object getTag() {
        return _category;
    }

    @Override
    public void clear() {
        viewCategoryCover.clear();
    }

    public void setSkinMode(){
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
            categoryName.setTextColor(getResources().getColor(R.color.text_color_gray_22));
            line_split.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            linearItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_item_click_selector));
        } else {
            categoryName.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            line_split.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
            linearItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_click_selector_night));
        }
    }
}
