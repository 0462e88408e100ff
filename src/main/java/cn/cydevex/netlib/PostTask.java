/*
 * Posts m_postData as a UTF-8 JSON body and parses the reply; a null postData is sent as an empty
 * object "{}".
 */
package cn.cydevex.netlib;

import org.json.JSONObject;

/** POST, 请求体为JSON (application/json, UTF-8) */
public class PostTask extends HttpTask {
    private final JSONObject m_postData;

    public PostTask(String url, HttpEngine engine, JSONObject postData, Listener l) {
        super(url, engine, l);
        m_postData = postData;
    }

    @Override
    protected void doRequest() throws Exception {
        request(m_url, "application/json; charset=utf-8", jsonBytes(m_postData));
    }
}
