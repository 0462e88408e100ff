/*
 * Drives two in-memory list subclasses through refresh, load-more, failure and clear. It checks
 * the offset each request sends, the items kept and the listener events fired. listen() appends
 * every finish and clear callback to events as text, so one final assertion per test checks the
 * full order and kind of events.
 */
package cn.cydevex.data.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import cn.cydevex.netlib.HttpEngine;

/**
 * Paging and refresh rules of QueryList and QueryOffsetList. The lists answer from memory: doQuery
 * only records the request body, and the test hands the response to the list's finish path.
 */
public class QueryListTest {

    /**
     * Fills a fresh body through the list's own fillQueryBody, so the test sees the request
     * exactly as the list builds it.
     */
    static JSONObject sent(QueryList<String> list) throws JSONException {
        JSONObject body = new JSONObject();
        list.fillQueryBody(body);
        return body;
    }

    static class MemList extends QueryList<String> {
        JSONObject body;
        /**
         * doQuery stores the body instead of sending it, so offset can be read right after refresh
         * or queryMore.
         */
        @Override protected void doQuery() { try { body = sent(this); } catch (JSONException e) { throw new RuntimeException(e); } }
        /**
         * Each item is the entry's n field as a string.
         */
        @Override protected String parseItem(JSONObject json) { return json.optString("n"); }
        @Override protected String getQueryUrl() { return null; }
        @Override protected HttpEngine getHttpEngine() { return null; }
        @Override protected void fillJSONObjectHeaderInfo(JSONObject body) { }
    }

    static class MemOffsetList extends QueryOffsetList<String> {
        JSONObject body;
        @Override protected void doQuery() { try { body = sent(this); } catch (JSONException e) { throw new RuntimeException(e); } }
        @Override protected String parseItem(JSONObject json) { return json.optString("n"); }
        @Override protected String getQueryUrl() { return null; }
        @Override protected HttpEngine getHttpEngine() { return null; }
        @Override protected void fillJSONObjectHeaderInfo(JSONObject body) { }
    }

    private final List<String> events = new ArrayList<String>();

    private void listen(QueryList<String> list) {
        list.registerOnQueryFinishListener(new IQueryList.OnQueryFinishListener() {
            @Override public void onQueryFinish(boolean res, boolean isRefresh, String errorMsg) {
                // Encoded as result/kind/message, for example "true/refresh/null" or
                // "false/more/net down".
                events.add(res + "/" + (isRefresh ? "refresh" : "more") + "/" + errorMsg);
            }
        });
        list.registerOnClearListener(new IQueryList.OnClearListener() {
            @Override public void onQueryListClear() { events.add("clear"); }
        });
    }

    private static List<String> items(QueryList<String> list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.itemCount(); ++i) out.add(list.itemAt(i));
        return out;
    }

    private static void answer(QueryList<String> list, String json) throws JSONException {
        // Always reports success; the failing case calls onQueryTaskFinish(false, ...) directly.
        list.onQueryTaskFinish(true, new JSONObject(json), null);
    }

    @Test
    public void offsetPagingByItemsHeldAndTotal() throws Exception {
        MemList list = new MemList();
        listen(list);

        list.refresh();
        assertEquals(0, list.body.getInt("offset"));
        // Three entries arrive, but 7 is not an object and is not kept, so two items are held
        // while total is 4.
        answer(list, "{total:4, list:[{n:a},{n:b},7]}");
        assertEquals("[a, b]", items(list).toString());
        assertTrue(list.hasMore());

        list.queryMore();
        // The offset is 3, matching the three entries received rather than the two items held.
        assertEquals(3, list.body.getInt("offset"));
        // A failed load-more keeps the existing items and is reported as more with the error
        // message.
        list.onQueryTaskFinish(false, null, "net down");
        assertEquals("[a, b]", items(list).toString());

        list.queryMore();
        answer(list, "{total:4, list:[{n:c}]}");
        assertEquals("[a, b, c]", items(list).toString());
        // With total 4 and this one further entry, hasMore turns false.
        assertFalse(list.hasMore());

        list.refresh();
        answer(list, "{total:5, list:[{n:x}]}");
        // A refresh reply replaces the earlier items instead of appending to them.
        assertEquals("[x]", items(list).toString());

        list.clear();
        // clear empties the items, resets hasMore and fires only the clear event.
        assertEquals(0, list.itemCount());
        assertFalse(list.hasMore());
        assertEquals("[true/refresh/null, false/more/net down, true/more/null, true/refresh/null, clear]", events.toString());
    }

    @Test
    public void offsetListFollowsServerCursor() throws Exception {
        MemOffsetList list = new MemOffsetList();
        listen(list);

        list.refresh();
        answer(list, "{more:1, offset:0, list:[{n:a}]}");
        assertTrue(list.hasMore());

        // The server's offset 0 is sent back, and the page is still appended as a load-more.
        list.queryMore();
        assertEquals(0, list.body.getInt("offset"));
        // The server's offset 40 from this reply is what the next request sends, not a count of
        // items.
        answer(list, "{more:1, offset:40, list:[{n:b}]}");
        assertEquals("[a, b]", items(list).toString());

        list.queryMore();
        assertEquals(40, list.body.getInt("offset"));
        // more:0 ends paging whatever offset the reply carries.
        answer(list, "{more:0, offset:41, list:[{n:c}]}");
        assertEquals("[a, b, c]", items(list).toString());
        assertFalse(list.hasMore());

        list.clear();
        // After clear, load-more starts again from offset 0; no reply is given, so no event
        // follows clear.
        list.queryMore();
        assertEquals(0, list.body.getInt("offset"));
        assertEquals("[true/refresh/null, true/more/null, true/more/null, clear]", events.toString());
    }
}
