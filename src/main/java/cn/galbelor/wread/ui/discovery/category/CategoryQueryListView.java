/*
 * Wraps a query-driven list of categories. It attaches a CategoryListAdapter and turns row taps
 * into navigation plus an analytics event. init must be called before the view is used. It wires
 * the adapter, optionally turns off the pull-to-refresh header, and installs this view as the item
 * click listener.
 */
package cn.galbelor.wread.ui.discovery.category;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.data.CategoryBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.discovery.PubAccountCommonList;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.discovery.ActivityOfficialAccountCommonList;

public class CategoryQueryListView extends QueryListView implements AdapterView.OnItemClickListener {

	/**
	 * Kept for starting activities and reporting events from onItemClick.
	 */
	private Context context;

	public CategoryQueryListView(Context context) {
		super(context);
		this.context=context;
	}

	public CategoryQueryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}

	public void init(boolean canRefresh,QueryList<? extends CategoryBaseInfo> list) {
		// Rows are inflated with the application context rather than this view's context.
		CategoryListAdapter adapter = new CategoryListAdapter(AppController.instance(), list);
		super.init(list, adapter);

		if (!canRefresh) {
			// Without refresh the header view is turned off, so the list can only load through its
			// query.
			disableHeaderView();
		}

		listView().setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Taps on anything other than a category row, such as a header or footer, are ignored.
		if (view instanceof CategoryListItem) {
			String event_value = "分类%s点击事件";
			CategoryBaseInfo categoryBaseInfo = (CategoryBaseInfo) view.getTag();

			ActivityOfficialAccountCommonList.open(context,categoryBaseInfo.categoryID, PubAccountCommonList.KOfficialAccountDataType.kCategory, PubAccountFrom.kCategory);
			// Title and event id reach the opened screen through static setters, not through the
			// intent passed to open.
			ActivityOfficialAccountCommonList.setTitle(categoryBaseInfo.categoryName);
			ActivityOfficialAccountCommonList.setEventId("discovery_category_new");

			// For a category named "Tech" the value becomes 分类Tech点击事件.
			event_value = String.format(event_value,categoryBaseInfo.categoryName);
			UMAnalyticsHelper.reportEvent(context,"discovery_category_new",event_value);

		}
	}
}
