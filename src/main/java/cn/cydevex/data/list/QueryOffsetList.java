package cn.cydevex.data.list;

import org.json.JSONObject;

/**
 * A QueryList paged by the server: each page tells whether more follow ("more" = 1) and where the
 * next one starts ("offset"), which the next load-more sends back.
 */
public abstract class QueryOffsetList<T> extends QueryList<T> {

    private boolean mMore;

    private int mServerOffset;

    @Override
    protected void handleQuerySuccResult(JSONObject data) {
        super.handleQuerySuccResult(data);
        mMore = data.optInt("more") == 1;
        // Without an offset from the server, the next page starts after the items held.
        mServerOffset = data.optInt("offset", _items.size());
    }

    @Override
    public boolean hasMore() {
        return mMore;
    }

    @Override
    protected int getQueryMoreOffset() {
        return mServerOffset;
    }

    @Override
    public void clear() {
        mMore = false;
        mServerOffset = 0;
        super.clear();
    }
}
