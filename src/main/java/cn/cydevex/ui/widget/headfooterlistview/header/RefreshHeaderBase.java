package cn.cydevex.ui.widget.headfooterlistview.header;

/**
 * A pull-to-refresh header: the list sets the state, the header shows it.
 */
public interface RefreshHeaderBase {
    enum State {
        kStateHide,
        kStateDragToRefresh,
        kStateReleaseToRefresh,
        kStateRefreshing,
    }

    void setState(State state);

    State getState();
}
