/*
 * Uploads files together with form fields as one multipart/form-data POST. doRequest builds the
 * whole body in memory, then hands it to request, which sends it with a fixed length and parses
 * the reply.
 */
package cn.cydevex.netlib;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * multipart/form-data上传: params的每个键作为一个文本字段, 每个文件作为一个文件字段.
 */
public class UploadTask extends HttpTask {
    private final ArrayList<HttpEngine.UploadFile> m_files;
    private final JSONObject m_params;

    public UploadTask(String url, HttpEngine engine, ArrayList<HttpEngine.UploadFile> files,
                      JSONObject params, Listener l) {
        super(url, engine, l);
        m_files = files;
        m_params = params;
    }

    @Override
    protected void doRequest() throws Exception {
        // The boundary marks the edges between parts and is built from the current time.
        String boundary = "----netlib" + System.currentTimeMillis();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (m_params != null) {
            for (Iterator<String> it = m_params.keys(); it.hasNext(); ) {
                String key = it.next();
                // Each value is written in its string form, so a nested object or array goes out
                // as its JSON text.
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key
                        + "\"\r\n\r\n" + m_params.opt(key) + "\r\n");
            }
        }
        for (HttpEngine.UploadFile f : m_files) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f._fieldName
                    + "\"; filename=\"" + f._file.getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            // A missing file throws here, which execute reports as a network error.
            InputStream is = new FileInputStream(f._file);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = is.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                is.close();
            }
            write(out, "\r\n");
        }
        // The closing boundary ends with "--", which tells the server that no parts follow.
        write(out, "--" + boundary + "--\r\n");
        request(m_url, "multipart/form-data; boundary=" + boundary, out.toByteArray());
    }

    private static void write(ByteArrayOutputStream out, String s) throws Exception {
        out.write(s.getBytes("UTF-8"));
    }
}
