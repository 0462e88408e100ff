package cn.cydevex.data.list;

/**
 * A paged list as a list view drives it: refresh, load more, and hear about results and clears.
 */
public interface IQueryList {

    int itemCount();

    boolean hasMore();

    void refresh();

    void queryMore();

    void cancelQuery();

    void registerOnListUpdateListener(BaseList.OnListUpdateListener l);

    void unregisterOnListUpdateListener(BaseList.OnListUpdateListener l);

    void registerOnQueryFinishListener(OnQueryFinishListener l);

    void unregisterOnQueryFinishedListener(OnQueryFinishListener l);

    void registerOnClearListener(OnClearListener l);

    void unregisterOnClearListener(OnClearListener l);

    interface OnQueryFinishListener {
        //isRefresh：结束的是刷新（不是查询更多）
        void onQueryFinish(boolean res, boolean isRefresh, String errorMsg);
    }

    interface OnClearListener {
        void onQueryListClear();
    }
}
