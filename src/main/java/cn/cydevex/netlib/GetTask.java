/*
 * Sends a GET to the URL: request with no body issues GET and parses the reply.
 */
package cn.cydevex.netlib;

/** GET */
public class GetTask extends HttpTask {
    public GetTask(String url, HttpEngine engine, Listener l) {
        super(url, engine, l);
    }

    @Override
    protected void doRequest() throws Exception {
        request(m_url, null, null);
    }
}
