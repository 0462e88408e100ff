/*
 * Base screen that hosts one QueryListView inside a frame layout: subclasses build the list, give
 * the title and set the list up, while this class adds the list to the frame, puts the title in
 * the navigation bar, refreshes the list once on creation and closes the screen when the left
 * navigation item is tapped.
 */
package cn.galbelor.wread.ui.common;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.R;
import cn.galbelor.wread.ui.ActivityBase;

public abstract class ActivityQueryListViewContainer extends ActivityBase implements View.OnClickListener {
    protected QueryListView queryListView;
    protected FrameLayout frameContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The refresh runs only if getViews has already created the list by the time
        // super.onCreate returns; otherwise it is skipped.
        if (null != queryListView) {
            queryListView.refresh();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_query_listview_container;
    }

    @Override
    protected void getViews() {
        frameContainer = (FrameLayout) findViewById(R.id.frameContainer);
        queryListView = createQueryListView();
        frameContainer.addView(queryListView);
    }

    @Override
    protected void initViews() {
        navBar.setLeftTextView(setTitle());
        initQueryListView();
    }

    protected abstract QueryListView createQueryListView();
    protected abstract String setTitle();
    protected abstract void initQueryListView();

    @Override
    protected void registerListeners() {
        navBar.getLeftView().setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vgNavbarLeft:
                finish();
                break;
        }
    }
}
