/*
 * Logs in with a stored password in two POSTs on one worker thread, reusing m_result: the first
 * reply's nonce is read from it before the second request overwrites it. It stops after the first
 * request when that fails or the task was cancelled.
 */
package cn.cydevex.netlib;

import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 用用户id和已保存(已编码)的密码换取新token, 两步:
 * 1. POST nonceUrl {userInfo..., "mid"} -> data {"nonce"}
 * 2. POST authUrl {userInfo..., "mid", "nonce", "sign": md5hex(password + nonce)} -> data {"token", "member_info", ...}
 * 结果为第2步的结果(第1步失败时为第1步的结果).
 */
public class LoginTask extends HttpTask {
    private final String m_authUrl;
    private final long m_userId;
    private final String m_password;
    private final JSONObject m_userInfo;

    public LoginTask(String nonceUrl, String authUrl, HttpEngine engine, long userId, String password,
                     JSONObject userInfo, Listener l) {
        super(nonceUrl, engine, l);
        m_authUrl = authUrl;
        m_userId = userId;
        m_password = password == null ? "" : password;
        m_userInfo = userInfo;
    }

    @Override
    protected void doRequest() throws Exception {
        // Copies userInfo through its JSON text, so adding mid, nonce and sign leaves the caller's
        // object unchanged; a null userInfo throws and ends as a network error.
        JSONObject body = new JSONObject(m_userInfo.toString());
        body.put("mid", m_userId);
        request(m_url, "application/json; charset=utf-8", jsonBytes(body));
        if (!m_result._succ || m_cancelled) {
            return;
        }
        String nonce = m_result._data.optString("nonce");
        body.put("nonce", nonce);
        body.put("sign", md5Hex(m_password + nonce));
        request(m_authUrl, "application/json; charset=utf-8", jsonBytes(body));
    }

    private static String md5Hex(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
            // b & 0xff keeps negative bytes from sign-extending, so each byte gives exactly two
            // lowercase hex digits, e.g. -1 becomes "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
