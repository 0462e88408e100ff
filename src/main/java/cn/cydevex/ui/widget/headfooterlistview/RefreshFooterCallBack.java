package cn.cydevex.ui.widget.headfooterlistview;

public interface RefreshFooterCallBack {
    boolean canLoadMore();

    void doLoadMore();
}
