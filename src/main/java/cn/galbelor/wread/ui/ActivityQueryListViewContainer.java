/*
 * Base screen that hosts a list view supplied by the subclass inside a frame, and wires the
 * navigation bar's left view to close the screen. Subclasses provide the list view, its title
 * text, its setup and a manual refresh. The base class adds the view in getViews, then sets the
 * title and calls the setup in initViews.
 */
package cn.galbelor.wread.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.R;

/**
 * 此Activity主要用于ListView的容器，<br>
 * 通过重写{@link #getQueryListView()}来获得ListView。
 */
public abstract class ActivityQueryListViewContainer extends ActivityBase implements View.OnClickListener {

    private QueryListView queryListView;
    protected FrameLayout frameContainer;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // queryListView is assigned only in getViews, so the first refresh runs only if that step
        // ran during super.onCreate.
        if (queryListView != null) {
            refresh();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_query_listview_container;
    }

    @Override
    protected void getViews() {
        frameContainer = (FrameLayout) findViewById(R.id.frameContainer);
        queryListView = getQueryListView();
        // The returned view must not already have a parent, because Android rejects adding a child
        // that is attached elsewhere.
        frameContainer.addView(queryListView);
    }

    @Override
    protected void initViews() {
        navBar.setLeftTextView(setTitle());
        initQueryListView();
    }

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

    protected abstract String setTitle();
    protected abstract QueryListView getQueryListView();

    /**
     * 初始化QueryListView。
     */
    protected abstract void initQueryListView();

    /**
     * 刷新ListView(手动)。
     */
    protected abstract void refresh();

}
