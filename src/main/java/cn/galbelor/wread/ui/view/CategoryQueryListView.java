/*
 * Shows a pageable list of categories. init wraps the QueryList in a CategoryListAdapter, passes
 * both to QueryListView and listens for row clicks. Clicking a category row opens the
 * official-account list screen for that category and reports a discovery-category analytics event.
 */
package cn.galbelor.wread.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.data.CategoryBaseInfo;
import cn.galbelor.wread.background.data.QueryList;
import cn.galbelor.wread.background.discovery.OfficialAccountCommonList;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.discovery.ActivityOfficialAccountCommonList;
import cn.galbelor.wread.ui.discovery.CategoryListAdapter;
import cn.galbelor.wread.ui.widget.QueryListView;

public class CategoryQueryListView extends QueryListView implements AdapterView.OnItemClickListener{

    private Context context;
    public CategoryQueryListView(Context context) {
        super(context);
        this.context = context;
    }

    public CategoryQueryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void init(boolean canRefresh, final QueryList<? extends CategoryBaseInfo> list){
        CategoryListAdapter adapter = new CategoryListAdapter(AppController.instance(), list);
        super.init(canRefresh, list, adapter);

        listView().setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view instanceof CategoryListItem) {
            // The tag constant is a format pattern, and the category name is substituted into it
            // further down before reporting.
            String tag = UMAnalyticsHelper.kTagDiscoveryCategoryClickSub;

            CategoryBaseInfo categoryBaseInfo = (CategoryBaseInfo) view.getTag();
            ActivityOfficialAccountCommonList.open(context, categoryBaseInfo.categoryID, OfficialAccountCommonList.KAlbumRequestType.kCategory, true);
            // The title and event id go to the screen through static setters on the activity
            // class, not as arguments to open.
            ActivityOfficialAccountCommonList.setTitle(categoryBaseInfo.categoryName);

            ActivityOfficialAccountCommonList.setEventId(UMAnalyticsHelper.kEventDiscoveryCategory);

            // String.format substitutes the category name for the pattern's placeholder; a pattern
            // without a placeholder is reported unchanged, because the extra argument is ignored.
            tag = String.format(tag, categoryBaseInfo.categoryName);
            UMAnalyticsHelper.reportEvent(context, UMAnalyticsHelper.kEventDiscoveryCategory, tag);
        }
    }

}
