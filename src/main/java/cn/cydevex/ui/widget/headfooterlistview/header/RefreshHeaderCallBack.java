package cn.cydevex.ui.widget.headfooterlistview.header;

public interface RefreshHeaderCallBack {
    boolean canPullDownRefresh();

    void doRefresh();
}
