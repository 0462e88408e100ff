/*
 * Base of every request task: execute runs doRequest on the engine's worker pool, where subclasses
 * open connections through open or request and write the outcome into m_result. Any exception
 * there becomes a failure with code 0. The finish callback is then posted to the main thread,
 * where the owning HttpTaskManager, if any, is told first and the listener is called only when the
 * task was not cancelled. parse turns the server's JSON envelope into succ, code, msg and data.
 */
package cn.cydevex.netlib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次HTTP请求. execute()在HttpEngine的工作线程上执行请求, 结果写入m_result, 然后在主线程回调Listener.
 * cancel()之后不再回调.
 * 服务器返回格式: {"ret": 0|负数错误码, "msg": "...", "data": {...}}.
 */
public abstract class HttpTask {
    public interface Listener {
        void onTaskFinish(HttpTask task);
    }

    /** 服务器错误码: token或密码无效 */
    public static final int kErrAuthFail = -2;
    static final String kNetErrMsg = "网络不给力哦~";

    /**
     * Filled on the worker thread and read in the main-thread callback; _succ is true only for an
     * HTTP 200 whose "ret" is 0, or for any 200 when JSON parsing is off.
     */
    public static class Result {
        public boolean _succ;
        public int _errorCode;
        public JSONObject _data = new JSONObject();
        public String _respondStr;
        String _msg = "";

        /**
         * errMsg and succMsg return the same message, from the server or set locally; _succ tells
         * which one applies.
         */
        public String errMsg() {
            return _msg;
        }

        public String succMsg() {
            return _msg;
        }

        public void setErrMsg(String msg) {
            _msg = msg;
        }

        public boolean isAuthFail() {
            return _errorCode == kErrAuthFail;
        }

        void fail(int code, String msg) {
            _succ = false;
            _errorCode = code;
            _msg = msg;
        }

        @Override
        public String toString() {
            return "Result{succ=" + _succ + ", code=" + _errorCode + ", msg=" + _msg + ", data=" + _data + "}";
        }
    }

    public final Result m_result = new Result();

    protected final String m_url;
    protected final HttpEngine m_engine;
    private final Listener m_listener;
    private final Map<String, String> m_headers = new LinkedHashMap<>();
    private boolean m_respondJson = true;
    /**
     * volatile because cancel runs on the caller's thread while doRequest polls the flag on a
     * worker.
     */
    volatile boolean m_cancelled;
    HttpTaskManager m_manager;

    protected HttpTask(String url, HttpEngine engine, Listener l) {
        m_url = url;
        m_engine = engine;
        m_listener = l;
    }

    public HttpTask execute() {
        m_engine.m_executor.execute(new Runnable() {
            @Override
            public void run() {
                // A task cancelled before its turn skips the request but still posts the callback,
                // so its manager frees the running slot.
                if (!m_cancelled) {
                    try {
                        doRequest();
                    } catch (Exception e) {
                        // Any exception, such as a timeout, a bad URL or an IO error, becomes code
                        // 0 with the network error message.
                        m_result.fail(0, kNetErrMsg);
                    }
                }
                m_engine.m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The manager is told before the listener, so the next queued task starts
                        // even when the listener is skipped.
                        if (m_manager != null) {
                            m_manager.onTaskFinish(HttpTask.this);
                        }
                        if (!m_cancelled && m_listener != null) {
                            m_listener.onTaskFinish(HttpTask.this);
                        }
                    }
                });
            }
        });
        return this;
    }

    public void cancel() {
        m_cancelled = true;
        if (m_manager != null) {
            m_manager.removeWaiting(this);
        }
    }

    public void addHeader(String name, String value) {
        m_headers.put(name, value);
    }

    /** false: 返回内容不按json解析, 原文放在_respondStr, _succ表示HTTP 200 */
    public void setRespondJson(boolean parseJson) {
        m_respondJson = parseJson;
    }

    /** 工作线程上执行, 结果写入m_result */
    protected abstract void doRequest() throws Exception;

    protected HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Every connection gets a 15 s connect and 30 s read timeout plus all headers from
        // addHeader in insertion order; adding a name twice keeps the last value.
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        for (Map.Entry<String, String> h : m_headers.entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }
        return c;
    }

    /** body为null时GET, 否则POST */
    protected void request(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = open(url);
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                // Fixed-length streaming sends a Content-Length and writes the body without the
                // connection buffering it.
                c.setFixedLengthStreamingMode(body.length);
                OutputStream os = c.getOutputStream();
                os.write(body);
                os.close();
            }
            int status = c.getResponseCode();
            // Below 400 the body comes from the input stream; for errors it comes from the error
            // stream, which can be null and then gives an empty string.
            InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream();
            parse(status, is == null ? "" : readString(is));
        } finally {
            c.disconnect();
        }
    }

    protected static byte[] jsonBytes(JSONObject obj) {
        return (obj == null ? "{}" : obj.toString()).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    static String readString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads to end of stream, closes it, and decodes all bytes at once as UTF-8, so multibyte
        // characters split across reads stay intact.
        for (int n; (n = is.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        is.close();
        return out.toString("UTF-8");
    }

    void parse(int status, String text) {
        m_result._respondStr = text;
        // Any status other than 200, other 2xx codes included, fails with the HTTP status as the
        // error code.
        if (status != HttpURLConnection.HTTP_OK) {
            m_result.fail(status, "服务器错误(" + status + ")");
            return;
        }
        if (!m_respondJson) {
            m_result._succ = true;
            return;
        }
        try {
            JSONObject obj = new JSONObject(text);
            // getInt makes "ret" mandatory: a missing or non-numeric ret, like non-JSON text, ends
            // in the parse failure below with code 0.
            m_result._errorCode = obj.getInt("ret");
            m_result._msg = obj.optString("msg");
            JSONObject data = obj.optJSONObject("data");
            // A missing or non-object "data" leaves an empty object, so callers can read it
            // without null checks.
            m_result._data = data != null ? data : new JSONObject();
            m_result._succ = m_result._errorCode == 0;
        } catch (JSONException e) {
            m_result.fail(0, "数据解析失败");
        }
    }
}
