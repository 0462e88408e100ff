/*
 * Shows a single category row built from an inflated layout with a cover picture, a name and a
 * divider. setAlbum binds a category, and getTag returns that category for click handlers.
 * setSkinMode picks day or night colours from the global skin setting. It runs once at
 * construction and again whenever the adapter repaints.
 */
package cn.galbelor.wread.ui.discovery.category;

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

    /**
     * Category currently bound; null until setAlbum is first called.
     */
    private CategoryBaseInfo _category;

    private PictureView viewCategoryCover;

    private TextView categoryName;

    private LinearLayout linearItem;

    private View line_split;

    public CategoryListItem(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_category_list_item, this);

        viewCategoryCover = (PictureView) findViewById(R.id.categoryCover);
        categoryName = (TextView) findViewById(R.id.categoryName);
        linearItem = (LinearLayout) findViewById(R.id.linear_item);
        line_split = findViewById(R.id.line_split);
        // Applies the current skin at once, so a new row matches the mode without waiting for a
        // change event.
        setSkinMode();
    }

    public void setAlbum(CategoryBaseInfo category) {
        _category = category;

        // FIT_CENTER scales the whole cover inside the view without cropping.
        viewCategoryCover.setData(category.getCover(), ImageView.ScaleType.FIT_CENTER, false);
        categoryName.setText(_category.categoryName);
    }

    /**
     * Returns the bound category rather than a view tag, so the click listener can cast getTag()
     * to CategoryBaseInfo; null before setAlbum.
     */
    public Object getTag() {
        return _category;
    }

    @Override
    public void clear() {
        // Only the cover picture is released; the name and colours stay set.
        viewCategoryCover.clear();
    }

    /**
     * Both branches set the same three views, so calling this repeatedly just flips between the
     * day and night resources.
     */
    public void setSkinMode() {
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
