/*
 * Builds the category tab's list view around the CategoryList from AppInstances and starts a query
 * each time the view is created. When the view is destroyed, it passes the list view to cleanView
 * and drops it, so the next onCreateView builds a new list view.
 */
package cn.galbelor.wread.ui.discovery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.discovery.CategoryList;
import cn.galbelor.wread.ui.ActivityBase;
import cn.galbelor.wread.ui.discovery.category.CategoryQueryListView;

/**
 * 发现页的分类标签: 显示分类列表, 点击分类打开该分类的公众号列表。
 */
public class FragmentCategory extends Fragment {

    private CategoryQueryListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CategoryList list = AppInstances.getCategoryList();
        mListView = new CategoryQueryListView(getActivity());
        mListView.init(true, list);

        // 分类列表有缓存, 上次成功查询五分钟内不重新查询
        list.tryQuery();
        return mListView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The view is passed to cleanView before the reference is dropped; the CategoryList itself
        // is not touched here.
        ActivityBase.cleanView(mListView);
        mListView = null;
    }
}
