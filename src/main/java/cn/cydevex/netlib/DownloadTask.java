/*
 * Downloads a URL into a file on an engine worker thread, optionally posting a JSON body and
 * resuming from a partial temp file. doRequest opens the connection with HttpTask's headers and
 * timeouts, adds a Range header when resuming, streams the body into the temp file while reporting
 * progress, then renames the temp file onto the target. The progress listener is read once per
 * report, so it can be set or cleared from another thread while the download runs. cancelIfWaiting
 * only stops a task still queued in an HttpTaskManager.
 */
package cn.cydevex.netlib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * 下载到savePath: 先写入savePath+".tmp", 完成后改名, 所以savePath存在即表示已下载完整.
 * 失败时_errorCode为HTTP状态码(网络错误为0).
 */
public class DownloadTask extends HttpTask {
    public interface ProgressListener {
        /** 在工作线程上调用 */
        void onDownloadProgressUpdate(int totalBytes, int downloadBytes);
    }

    private final String m_savePath;
    private final JSONObject m_postData;
    private final boolean m_resume;
    private final boolean m_keepExisting;
    /**
     * volatile because it is set on the caller's thread and read on the worker thread in
     * progress().
     */
    private volatile ProgressListener m_progressListener;

    public DownloadTask(String url, HttpEngine engine, String savePath, Listener l) {
        this(url, engine, savePath, null, false, false, l);
    }

    /**
     * @param postData     非null时以POST(JSON)请求
     * @param resume       接着上次留下的临时文件续传(Range)
     * @param keepExisting savePath已存在时不再下载, 直接成功
     */
    public DownloadTask(String url, HttpEngine engine, String savePath, JSONObject postData,
                        boolean resume, boolean keepExisting, Listener l) {
        super(url, engine, l);
        m_savePath = savePath;
        m_postData = postData;
        m_resume = resume;
        m_keepExisting = keepExisting;
    }

    public void setProgressListener(ProgressListener p) {
        m_progressListener = p;
    }

    /** 仍在HttpTaskManager队列中等待时取消并返回true; 已开始执行的任务继续 */
    public boolean cancelIfWaiting() {
        // removeWaiting returns false for a task already handed to execute or never queued, so a
        // running download keeps going and this returns false.
        if (m_manager != null && m_manager.removeWaiting(this)) {
            m_cancelled = true;
            return true;
        }
        return false;
    }

    @Override
    protected void doRequest() throws Exception {
        File dst = new File(m_savePath);
        File tmp = new File(m_savePath + ".tmp");
        // With keepExisting, an existing target counts as complete, since the target only appears
        // after a finished rename; no request is made.
        if (m_keepExisting && dst.exists()) {
            m_result._succ = true;
            return;
        }
        HttpURLConnection c = open(m_url);
        try {
            // The resume offset is the temp file's current length, e.g. 1000 bytes already saved
            // sends "Range: bytes=1000-".
            long done = m_resume && tmp.exists() ? tmp.length() : 0;
            if (done > 0) {
                c.setRequestProperty("Range", "bytes=" + done + "-");
            }
            if (m_postData != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = c.getOutputStream();
                os.write(jsonBytes(m_postData));
                os.close();
            }
            int status = c.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                m_result.fail(status, "下载失败(" + status + ")");
                return;
            }
            // A 200 means the server ignored the Range and sent the whole file, so counting
            // restarts and the temp file is overwritten instead of appended to.
            if (status == HttpURLConnection.HTTP_OK) {
                done = 0;
            }
            long len = c.getContentLengthLong();
            // total includes bytes already saved: a 206 carrying 4000 bytes on top of 1000 saved
            // gives 5000; an unknown length gives -1, which suppresses progress.
            int total = len < 0 ? -1 : (int) (len + done);
            File dir = dst.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            InputStream is = c.getInputStream();
            OutputStream out = new FileOutputStream(tmp, done > 0);
            try {
                progress(total, done);
                byte[] buf = new byte[8192];
                for (int n; (n = is.read(buf)) > 0; ) {
                    // On cancel the partial temp file stays on disk, where a later resume can
                    // continue from it, and the result stays unsuccessful.
                    if (m_cancelled) {
                        return;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    progress(total, done);
                }
            } finally {
                out.close();
                is.close();
            }
            // Any old target is deleted before the rename; if the rename still fails, the task
            // fails with code 0.
            dst.delete();
            if (tmp.renameTo(dst)) {
                m_result._succ = true;
            } else {
                m_result.fail(0, "保存文件失败");
            }
        } finally {
            c.disconnect();
        }
    }

    private void progress(int total, long done) {
        ProgressListener p = m_progressListener;
        // Reports only when the total is known, so a response without a content length gives no
        // progress callbacks.
        if (p != null && total > 0) {
            p.onDownloadProgressUpdate(total, (int) done);
        }
    }
}
