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
        // Set before the base class notifies listeners; the offset is set again below, once the
        // items are held.
        mMore = data.optInt("more") == 1;
        if (data.has("offset")) {
            mServerOffset = data.optInt("offset");
        }
        super.handleQuerySuccResult(data);
        // Without an offset from the server, the next page starts after the entries received.
        mServerOffset = data.optInt("offset", super.getQueryMoreOffset());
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
