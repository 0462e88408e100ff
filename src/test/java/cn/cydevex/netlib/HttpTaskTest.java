/*
 * Runs the HTTP task classes against a local HttpServer whose routes answer with a fixed status
 * and body, and checks what each task sends and how it fills m_result. Every handler stores the
 * request body it received in lastBody, so a test can read what the task posted. run() starts a
 * task and pumps Robolectric's main looper until the listener has been called, and the listener
 * asserts that it runs on the main looper. The tests cover the ret/msg/data envelope, non-JSON
 * bodies, HTTP and connection errors, the login signature, and a download with progress reports.
 */
package cn.cydevex.netlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    HttpServer server;
    HttpEngine engine;
    String base;
    String lastBody;
    /**
     * Served by /file as a 20000-byte body that is all zeros except the last byte. setUp sets that
     * byte to 42 after the route is made, and the handler still sends 42 because it holds this
     * same array, not a copy.
     */
    final byte[] file = new byte[20000];

    void route(String path, final int status, final String body) {
        route(path, status, body.getBytes(StandardCharsets.UTF_8));
    }

    void route(String path, final int status, final byte[] body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Every request overwrites lastBody, so after a task that makes two requests it
                // holds only the second body.
                lastBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                ex.sendResponseHeaders(status, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port on loopback, and base is built from the port
        // that was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        route("/ok", 200, "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"mid\":7}}");
        route("/err", 200, "{\"ret\":-19,\"msg\":\"已删除\"}");
        route("/html", 200, "<html>");
        route("/missing", 404, "no");
        route("/file", 200, file);
        file[19999] = 42;
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        engine = new HttpEngine(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    final ArrayList<HttpTask> done = new ArrayList<>();
    /**
     * An assertion that fails here throws inside idle() in run(), so a callback off the main
     * thread fails the test.
     */
    final HttpTask.Listener l = new HttpTask.Listener() {
        @Override
        public void onTaskFinish(HttpTask t) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            done.add(t);
        }
    };

    /** 执行并在主线程等待回调 */
    HttpTask run(HttpTask task) throws Exception {
        done.clear();
        task.execute();
        // This gives the task up to 500 rounds of 10 ms, about five seconds. Each round runs the
        // callbacks the task has posted to the main looper.
        for (int i = 0; i < 500 && done.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one callback per execute: none means a timeout, and two means a task finished
        // twice.
        assertEquals(1, done.size());
        return task;
    }

    @Test
    public void postParsesEnvelope() throws Exception {
        JSONObject body = new JSONObject().put("token", "t1");
        HttpTask t = run(new PostTask(base + "/ok", engine, body, l));
        assertEquals("t1", new JSONObject(lastBody).getString("token"));
        assertTrue(t.m_result._succ);
        // A ret of 0 marks success, and the data object is kept as parsed, so mid reads back as 7.
        assertEquals(7, t.m_result._data.getLong("mid"));
        assertEquals("ok", t.m_result.succMsg());

        t = run(new PostTask(base + "/err", engine, body, l));
        assertFalse(t.m_result._succ);
        // When ret is not zero, the code is copied into _errorCode and msg becomes the error
        // message.
        assertEquals(-19, t.m_result._errorCode);
        assertEquals("已删除", t.m_result.errMsg());
    }

    @Test
    public void nonJsonAndHttpErrorsFail() throws Exception {
        HttpTask t = run(new GetTask(base + "/html", engine, l));
        assertFalse(t.m_result._succ);
        assertFalse(t.m_result.errMsg().isEmpty());

        t = new GetTask(base + "/html", engine, l);
        // When the response is not read as JSON, the raw body is kept in _respondStr and any 200
        // answer counts as success.
        t.setRespondJson(false);
        run(t);
        assertTrue(t.m_result._succ);
        assertEquals("<html>", t.m_result._respondStr);

        t = run(new GetTask(base + "/missing", engine, l));
        assertFalse(t.m_result._succ);
        // An HTTP error status is reported through _errorCode, here 404.
        assertEquals(404, t.m_result._errorCode);

        // With the server stopped the connection fails, and the task reports its fixed
        // network-failure message instead of a status.
        server.stop(0);
        t = run(new PostTask(base + "/ok", engine, new JSONObject(), l));
        assertFalse(t.m_result._succ);
        assertEquals("网络不给力哦~", t.m_result.errMsg());
    }

    @Test
    public void loginSignsNonce() throws Exception {
        route("/nonce", 200, "{\"ret\":0,\"data\":{\"nonce\":\"n1\"}}");
        route("/auth", 200, "{\"ret\":0,\"data\":{\"token\":\"tk\"}}");
        HttpTask t = run(new LoginTask(base + "/nonce", base + "/auth", engine, 5, "pw",
                new JSONObject().put("h_did", "d"), l));
        JSONObject auth = new JSONObject(lastBody);
        StringBuilder md5 = new StringBuilder();
        // The expected sign is the lowercase MD5 hex of the password followed by the nonce: "pw" +
        // "n1" gives "pwn1", and each byte is written as two hex digits.
        for (byte b : MessageDigest.getInstance("MD5").digest("pwn1".getBytes("UTF-8"))) {
            md5.append(String.format("%02x", b & 0xff));
        }
        assertEquals(md5.toString(), auth.getString("sign"));
        // lastBody is the /auth request, which carries the mid passed to the constructor and the
        // extra fields that were given.
        assertEquals(5, auth.getLong("mid"));
        assertEquals("d", auth.getString("h_did"));
        assertEquals("tk", t.m_result._data.getString("token"));
    }

    @Test
    public void downloadWritesFileWithProgress() throws Exception {
        File dir = Files.createTempDirectory("dl").toFile();
        // The sub directory does not exist yet, so the download has to create the parent
        // directories itself.
        File out = new File(dir, "sub/a.bin");
        final ArrayList<int[]> progress = new ArrayList<>();
        DownloadTask t = new DownloadTask(base + "/file", engine, out.getPath(), l);
        t.setProgressListener(new DownloadTask.ProgressListener() {
            @Override
            public void onDownloadProgressUpdate(int total, int done) {
                progress.add(new int[]{total, done});
            }
        });
        run(t);
        assertTrue(t.m_result._succ);
        assertArrayEquals(file, Files.readAllBytes(out.toPath()));
        // The data goes through a .tmp sibling file, and that file must not remain after a
        // successful download.
        assertFalse(new File(out.getPath() + ".tmp").exists());
        // The first report has done below total, so the 20000 bytes are reported in more than one
        // step, and the last step reaches the full size.
        assertTrue(progress.get(0)[1] < progress.get(0)[0]);
        assertEquals(20000, progress.get(progress.size() - 1)[1]);

        File missing = new File(dir, "b.bin");
        t = new DownloadTask(base + "/missing", engine, missing.getPath(), l);
        assertEquals(404, run(t).m_result._errorCode);
        // A failed download leaves no file at the target path.
        assertFalse(missing.exists());
    }
}
