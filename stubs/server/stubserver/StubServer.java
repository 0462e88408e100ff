/*
 * Stand-in for the app's backend, which cannot be had: a small working server over in-memory state,
 * seeded from stubs/server/seed.json. HTTP on 127.0.0.1:80 for every host name of stubs/hosts
 * (POST bodies: JSON, or multipart for uploads; answers {"ret": 0|code, "msg": "...", "data": {...}}),
 * the file paths (avatars, article images, category covers, the apk), and the push TCP side (PushServer).
 * Codes: -2 invalid token/password (auth fail), -3 wrong phone or password, -4 phone already bound,
 * -5 wrong verify code, -6 not found, -7 not allowed/already there, -8 bad request, -19 comment already deleted.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Model.Article;
import stubserver.Model.Comment;
import stubserver.Model.Group;
import stubserver.Model.Member;
import stubserver.Model.Pub;
import stubserver.Model.Rank;
import stubserver.Model.Rec;
import stubserver.Model.Topic;

public class StubServer {
    public static final int kAuthFail = -2;
    /** The loopback address to listen on (the one stubs/hosts maps the host names to). */
    static final String kHost = System.getProperty("stubserver.host", "127.0.0.1");
    static final int kWrongLogin = -3, kPhoneBound = -4, kBadCode = -5, kNotFound = -6, kNotAllowed = -7,
            kBadRequest = -8, kDeleted = -19;
    static final int kPage = 20, kHeartSec = 60;
    static final String kFileHost = "http://file.app.example", kMainHost = "http://m.app.example";
    static final String kApkPath = "/download/app.apk";

    private static StubServer sInstance;

    private final Random mRandom = new Random();
    private final Map<Long, Member> mMembers = new LinkedHashMap<>();
    private final Map<String, Long> mTokens = new HashMap<>();
    private final Map<Long, String> mNonces = new HashMap<>();
    private final Map<String, String> mCodes = new HashMap<>(); // phone -> type + ":" + code
    private final Map<Long, Pub> mPubs = new LinkedHashMap<>();
    private final Map<Long, Article> mArticles = new LinkedHashMap<>();
    private final Map<Long, Comment> mComments = new LinkedHashMap<>();
    private final Map<Long, Rec> mRecs = new LinkedHashMap<>();
    private final Map<Long, Topic> mTopics = new LinkedHashMap<>();
    private final Map<String, Rank> mRanks = new LinkedHashMap<>();
    private final JSONArray mCategories;
    private final List<Long> mGuide = new ArrayList<>();
    private final Map<Long, byte[]> mAvatars = new HashMap<>();
    private final Map<String, List<String>> mScreenshots = new LinkedHashMap<>(); // key -> lines of recognised text
    private final Map<String, Long> mClients = new LinkedHashMap<>(); // push client id -> member
    private final List<JSONObject> mStats = new ArrayList<>();
    private final Map<String, byte[]> mPngs = new HashMap<>();
    private final JSONObject mSeed;
    private final PushServer mPush;
    private final HttpServer mHttp;
    private long mSeq = 100000;
    private int mLastTick;
    private boolean mSeeded;
    private String mSuccMsg;

    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static class Upload {
        String fileName;
        byte[] bytes;
        List<String> lines; // a screenshot's text, recognised before the state is locked
    }

    /** Starts the server once per JVM and returns the running instance. */
    public static synchronized StubServer start() {
        if (sInstance == null) {
            try {
                sInstance = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        return sInstance;
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start();
        System.out.println("stub server: http " + kHost + ":80, push " + kHost + ":" + s.mPush.port());
        new CountDownLatch(1).await();
    }

    private StubServer() throws Exception {
        File seed = new File(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
        mSeed = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        mCategories = mSeed.getJSONArray("categories");
        loadSeed();
        mSeeded = true;
        mPush = new PushServer();
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByName(kHost), 80), 50);
        mHttp.createContext("/", this::handle);
        mHttp.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(mHttp::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed() throws JSONException {
        int now = now();
        mLastTick = now - 300; // 种子数据的时间都在过去
        JSONArray a = mSeed.getJSONArray("pubs");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Pub p = new Pub();
            p.id = o.getLong("id");
            p.name = o.getString("name");
            p.account = o.optString("account");
            p.brief = o.optString("brief");
            p.cid = o.optInt("cid");
            p.authid = o.optInt("authid");
            p.baseSubs = o.optLong("subs");
            mPubs.put(p.id, p);
        }
        a = mSeed.getJSONArray("articles");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Article art = newArticle(o.getLong("id"), o.getLong("pid"), o.getString("title"), o.getString("body"));
            art.pt = art.ct = now - o.optInt("ago");
        }
        a = mSeed.getJSONArray("members");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Member m = newMember(o.getLong("id"));
            m.phone = o.optString("phone");
            m.pw = o.optString("pw");
            m.name = o.optString("name");
            m.gender = o.optInt("gender");
            for (Long pid : longs(o.optJSONArray("subs"))) {
                m.subs.add(pid);
            }
            for (Long aid : longs(o.optJSONArray("favors"))) {
                m.favors.put(aid, tick());
            }
        }
        a = mSeed.getJSONArray("comments");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Comment c = newComment(false, o.getLong("aid"), mMembers.get(o.getLong("mid")), o.getString("review"), null);
            c.likes.addAll(longs(o.optJSONArray("likes")));
        }
        a = mSeed.getJSONArray("ranks");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Rank r = new Rank();
            r.type = o.getString("type");
            r.name = o.optString("name");
            r.brief = o.optString("brief");
            r.share = o.optString("share_text");
            r.pids.addAll(longs(o.optJSONArray("pids")));
            JSONArray inc = o.optJSONArray("inc");
            for (int j = 0; inc != null && j < inc.length(); j++) {
                r.inc.add(inc.getInt(j));
            }
            mRanks.put(r.type, r);
        }
        a = mSeed.getJSONArray("topics");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Topic t = new Topic();
            t.tid = o.getLong("tid");
            t.name = o.getString("name");
            t.brief = o.optString("brief");
            t.share = o.optString("share_text");
            mTopics.put(t.tid, t);
            JSONArray recs = o.getJSONArray("recs");
            for (int j = 0; j < recs.length(); j++) {
                JSONObject r = recs.getJSONObject(j);
                newRec(t.tid, r.getLong("pid"), r.getLong("mid"), r.optString("text"), 0);
            }
            t.ut = tick();
        }
        a = mSeed.getJSONArray("recommends");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Rec r = newRec(0, o.getLong("pid"), o.getLong("mid"), o.optString("text"), o.optInt("day"));
            r.ct -= r.day * 86400;
        }
        mGuide.addAll(longs(mSeed.optJSONArray("guide")));
    }

    // ---------------------------------------------------------------- test API

    /** The member with this phone, as {id, phone, name, gender, avatar, guest, pw, subs, favors, groups}, or null. */
    public synchronized JSONObject memberByPhone(String phone) {
        Member m = byPhone(phone);
        return m == null ? null : dump(m);
    }

    /** The member with this id (same fields as memberByPhone), or null. */
    public synchronized JSONObject member(long mid) {
        Member m = mMembers.get(mid);
        return m == null ? null : dump(m);
    }

    /** The member a token belongs to (same fields as memberByPhone), or null. */
    public synchronized JSONObject memberByToken(String token) {
        Long mid = token == null ? null : mTokens.get(token);
        return mid == null ? null : dump(mMembers.get(mid));
    }

    /** Ids of the members subscribed to a public account. */
    public synchronized List<Long> subscribers(long pid) {
        List<Long> ret = new ArrayList<>();
        for (Member m : mMembers.values()) {
            if (m.subs.contains(pid)) {
                ret.add(m.id);
            }
        }
        return ret;
    }

    /** Article ids a member has favourited. */
    public synchronized List<Long> favourites(long mid) {
        Member m = mMembers.get(mid);
        return m == null ? new ArrayList<>() : new ArrayList<>(m.favors.keySet());
    }

    /** Comments (article and recommendation ones) written by a member, each as the app gets it plus "aid"/"bid" and "deleted". */
    public synchronized List<JSONObject> comments(long mid) {
        List<JSONObject> ret = new ArrayList<>();
        for (Comment c : mComments.values()) {
            if (c.mid == mid) {
                JSONObject o = commentJson(c, null);
                put(o, c.rec ? "bid" : "aid", c.target);
                put(o, "deleted", c.deleted);
                ret.add(o);
            }
        }
        return ret;
    }

    /** An article as the app gets it, plus "likes" (count) and "body". */
    public synchronized JSONObject article(long aid) {
        Article a = mArticles.get(aid);
        if (a == null) {
            return null;
        }
        JSONObject o = articleJson(a, null);
        put(o, "likes", a.likes.size());
        put(o, "body", a.body);
        return o;
    }

    /** Adds an article to a public account and pushes an update notice to its subscribers' clients. Returns the id. */
    public long addArticle(long pid, String title, String html) {
        List<String[]> out = new ArrayList<>();
        long id;
        synchronized (this) {
            Pub p = pub(pid);
            Article a = newArticle(++mSeq, pid, title, html);
            a.pt = now();
            id = a.id;
            for (Member m : mMembers.values()) {
                if (!m.subs.contains(pid)) {
                    continue;
                }
                int cnt = 0;
                for (Article x : articlesOf(List.of(pid))) {
                    cnt += x.ct > m.seenCt ? 1 : 0;
                }
                JSONObject upd = new JSONObject();
                put(upd, "id", pid);
                put(upd, "name", p.name);
                put(upd, "cnt", cnt);
                JSONObject data = new JSONObject();
                put(data, "type", 3);
                put(data, "updates", new JSONArray().put(upd));
                for (String c : clientsOf(m)) {
                    out.add(new String[]{c, notifyMessage(data)});
                }
            }
        }
        for (String[] o : out) {
            mPush.send(o[0], o[1]);
        }
        return id;
    }

    /** The code last sent to a phone by /verifycode/*, or null. */
    public synchronized String verifyCode(String phone) {
        String c = mCodes.get(phone);
        return c == null ? null : c.substring(c.indexOf(':') + 1);
    }

    /** Push client ids bound to a member. */
    public synchronized List<String> clientIds(long mid) {
        Member m = mMembers.get(mid);
        return m == null ? new ArrayList<>() : clientsOf(m);
    }

    /** Bodies received by /stat/report and /stat/report_user_info (each with "path"). */
    public synchronized List<JSONObject> stats() {
        return new ArrayList<>(mStats);
    }

    public PushServer push() {
        return mPush;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && !path.endsWith(".html")) {
                Map<String, Upload> files = new HashMap<>();
                JSONObject body = parseBody(ex.getRequestHeaders().getFirst("Content-Type"),
                        ex.getRequestBody().readAllBytes(), files);
                Upload shot = files.get("file");
                if (path.equals("/weixin/upload_screenshot") && shot != null) {
                    shot.lines = recognise(shot.bytes);
                }
                JSONObject env = new JSONObject();
                List<String[]> pushes = new ArrayList<>();
                try {
                    JSONObject data;
                    synchronized (this) {
                        mSuccMsg = "";
                        data = api(path, body, files, pushes);
                        env.put("msg", mSuccMsg);
                    }
                    env.put("ret", 0);
                    env.put("data", data);
                } catch (ApiError e) {
                    env.put("ret", e.code);
                    env.put("msg", e.getMessage());
                    env.put("data", new JSONObject());
                }
                reply(ex, 200, "application/json; charset=utf-8", env.toString().getBytes(StandardCharsets.UTF_8));
                for (String[] p : pushes) {
                    mPush.send(p[0], p[1]);
                }
            } else {
                get(ex, path, ex.getRequestURI().getRawQuery());
            }
        } catch (Throwable t) {
            t.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    /** JSON body, form fields, or multipart fields and files; a field holding a JSON object is merged in. */
    static JSONObject parseBody(String type, byte[] body, Map<String, Upload> files) throws JSONException {
        JSONObject ret = new JSONObject();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (type != null && type.startsWith("multipart/")) {
            byte[] sep = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.UTF_8);
            int pos = indexOf(body, sep, 0);
            while (pos >= 0) {
                int start = pos + sep.length + 2;
                int next = indexOf(body, sep, start);
                if (next < 0) {
                    break;
                }
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (n.find()) {
                    if (f.find()) {
                        Upload u = new Upload();
                        u.fileName = f.group(1);
                        u.bytes = value;
                        files.put(n.group(1), u);
                    } else {
                        putField(ret, n.group(1), new String(value, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        } else if (text.startsWith("{")) {
            ret = new JSONObject(text);
        } else if (!text.isEmpty()) {
            for (String kv : text.split("&")) {
                int i = kv.indexOf('=');
                putField(ret, URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return ret;
    }

    private static void putField(JSONObject o, String name, String value) throws JSONException {
        o.put(name, value);
        if (value.startsWith("{")) {
            try {
                JSONObject inner = new JSONObject(value);
                for (Iterator<String> it = inner.keys(); it.hasNext(); ) {
                    String k = it.next();
                    o.put(k, inner.get(k));
                }
            } catch (JSONException e) {
                // a plain text field
            }
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- GET: route, files, pages

    private void get(HttpExchange ex, String path, String query) throws IOException, JSONException {
        Map<String, String> q = new HashMap<>();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        String[] seg = path.split("/");
        String json = "application/json; charset=utf-8", html = "text/html; charset=utf-8";
        if (path.equals("/s/route/route")) {
            JSONObject r = new JSONObject();
            r.put("heart", String.valueOf(kHeartSec));
            r.put("ip", kHost);
            r.put("port", String.valueOf(mPush.port()));
            reply(ex, 200, json, utf8(r.toString()));
        } else if (path.startsWith("/s/route/installid")) {
            reply(ex, 200, json, utf8(new JSONObject().put("installid", randomHex().substring(0, 16)).toString()));
        } else if (path.startsWith("/account/avatar/id/")) {
            byte[] up;
            synchronized (this) {
                up = mAvatars.get(parseLong(seg[4]));
            }
            reply(ex, 200, up != null ? "image/jpeg" : "image/png", up != null ? up : png("a" + seg[4], 96, 96));
        } else if (path.startsWith("/pubaccount/avatar/id/")) {
            reply(ex, 200, "image/png", png("p" + seg[4], 96, 96));
        } else if (path.startsWith("/img/article/id/")) {
            int w = 216, h = 162;
            if (seg.length > 6) {
                String[] wh = seg[6].split("x");
                w = Math.min(800, (int) parseLong(wh[0]));
                h = Math.min(800, (int) parseLong(wh[wh.length - 1]));
            }
            reply(ex, 200, "image/png", png("i" + seg[4], Math.max(w, 1), Math.max(h, 1)));
        } else if (path.startsWith("/static/images/cate/")) {
            reply(ex, 200, "image/png", png("c" + seg[4], 120, 120));
        } else if (path.startsWith("/static/js/") && mSeed.getJSONObject("js").has(seg[3])) {
            reply(ex, 200, "application/javascript", utf8(mSeed.getJSONObject("js").getString(seg[3])));
        } else if (path.equals(kApkPath)) {
            reply(ex, 200, "application/vnd.android.package-archive", utf8("PK stub apk " + mSeed.getJSONObject("version")));
        } else if (path.matches("/a/\\d+\\.html") || path.equals("/article.html")) {
            long aid = parseLong(path.equals("/article.html") ? q.get("id") : seg[2].replace(".html", ""));
            Article a;
            synchronized (this) {
                a = mArticles.get(aid);
            }
            if (a == null) {
                reply(ex, 404, html, utf8("<html><body>404</body></html>"));
            } else {
                reply(ex, 200, html, utf8("<html><head><meta charset=\"utf-8\"><title>" + a.title + "</title></head><body><h2>"
                        + a.title + "</h2><p id=\"js_name\">" + pub(a.pid).name + "</p>" + a.body + "</body></html>"));
            }
        } else if (path.equals("/search/page")) {
            reply(ex, 200, html, utf8(searchPage(q.getOrDefault("q", ""))));
        } else if (path.equals("/tuijian/android.html")) { // 应用推荐页: 应用的下载链接 (name 为应用名)
            reply(ex, 200, html, utf8("<html><head><meta charset=\"utf-8\"></head><body><a href=\"" + kApkPath
                    + "?name=%E5%A5%BD%E8%AF%BB\">好读</a></body></html>"));
        } else if (path.equals("/") || path.endsWith(".html")) {
            reply(ex, 200, html, utf8("<html><head><meta charset=\"utf-8\"></head><body><h3>" + ex.getRequestHeaders().getFirst("Host")
                    + path + "</h3><p>" + (query == null ? "" : query) + "</p></body></html>"));
        } else {
            reply(ex, 404, "text/plain", utf8("not found"));
        }
    }

    /** Generated picture: a colour from the key, with a lighter band. */
    private synchronized byte[] png(String key, int w, int h) throws IOException {
        String k = key + "/" + w + "x" + h;
        byte[] b = mPngs.get(k);
        if (b == null) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            Color c = Color.getHSBColor((key.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
            g.setColor(c);
            g.fillRect(0, 0, w, h);
            g.setColor(c.brighter());
            g.fillRect(0, h / 3, w, h / 3);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            b = out.toByteArray();
            mPngs.put(k, b);
        }
        return b;
    }

    /** The page the screenshot import fetches for a recognised name: the accounts found, by data-name. */
    private synchronized String searchPage(String name) {
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        Pub found = pubByName(name);
        String n = found != null ? found.name : name;
        if (!n.isEmpty()) {
            sb.append("<div class=\"account\" data-name=\"").append(n.replace("\"", "")).append("\">").append(n).append("</div>");
        }
        return sb.append("</body></html>").toString();
    }

    // ---------------------------------------------------------------- API

    private JSONObject api(String path, JSONObject b, Map<String, Upload> files, List<String[]> pushes) throws JSONException {
        JSONObject d = new JSONObject();
        Member m;
        switch (path) {
            // ---- account
            case "/account/register_guest":
                m = newMember(++mSeq);
                m.guest = true;
                m.name = "游客" + m.id;
                m.pw = randomHex();
                loginData(m, d);
                d.put("pw", m.pw);
                d.put("passwd", m.pw);
                return d;
            case "/account/login":
                m = byPhone(b.optString("phone"));
                String pw = b.optString("pw");
                if (m == null || pw.isEmpty() || !(pw.equals(m.pw) || pw.equalsIgnoreCase(md5(m.pw)))) {
                    throw new ApiError(kWrongLogin, "手机号或密码错误");
                }
                m.pw = pw; // 以后按客户端编码后的密码鉴权
                return loginData(m, d);
            case "/account/nonce": {
                String nonce = randomHex();
                mNonces.put(b.optLong("mid", b.optLong("h_m")), nonce);
                return d.put("nonce", nonce);
            }
            case "/account/auth": {
                long mid = b.optLong("mid", b.optLong("h_m"));
                m = mMembers.get(mid);
                String nonce = mNonces.remove(mid);
                if (m == null || nonce == null || !nonce.equals(b.optString("nonce"))
                        || !b.optString("sign").equalsIgnoreCase(md5(m.pw + nonce))) {
                    throw new ApiError(kAuthFail, "鉴权失败，请重新登录");
                }
                return loginData(m, d);
            }
            case "/account/member_info":
                m = me(b);
                d.put("mid", m.id);
                return d.put("member_info", memberInfo(m, true));
            case "/account/update_name":
                m = me(b);
                m.name = need(b, "name");
                return d.put("member_info", memberInfo(m, true));
            case "/account/update_password":
                m = me(b);
                m.pw = need(b, "pw");
                return d.put("pw", m.pw);
            case "/account/update_phone": {
                m = me(b);
                String phone = need(b, "phone");
                Member other = byPhone(phone);
                if (other != null && other != m) {
                    throw new ApiError(kPhoneBound, "该手机号已被绑定");
                }
                useCode(phone, "bind", b.optString("code"));
                m.phone = phone;
                m.guest = false;
                return d.put("phone", phone);
            }
            case "/account/set_avatar": {
                m = me(b);
                Upload u = files.containsKey("avatar") ? files.get("avatar") : files.values().stream().findFirst().orElse(null);
                if (u == null || u.bytes.length == 0) {
                    throw new ApiError(kBadRequest, "没有收到图片");
                }
                m.avatar = ++mSeq;
                mAvatars.put(m.avatar, u.bytes);
                d.put("mid", m.id);
                return d.put("member_info", memberInfo(m, true));
            }
            case "/verifycode/register":
            case "/verifycode/password":
            case "/verifycode/update_phone": {
                String phone = need(b, "phone");
                String type = path.endsWith("register") ? "reg" : path.endsWith("password") ? "pwd" : "bind";
                if (!phone.matches("1\\d{10}")) {
                    throw new ApiError(kBadRequest, "手机号格式错误");
                }
                if (!type.equals("pwd") && byPhone(phone) != null) {
                    throw new ApiError(kPhoneBound, "该手机号已被绑定");
                }
                if (type.equals("pwd") && byPhone(phone) == null) {
                    throw new ApiError(kNotFound, "该手机号未注册");
                }
                String code = String.valueOf(1000 + mRandom.nextInt(9000));
                mCodes.put(phone, type + ":" + code);
                return d.put("hash_code", md5(code + phone));
            }
            case "/account/register": {
                String phone = need(b, "phone");
                if (byPhone(phone) != null) {
                    throw new ApiError(kPhoneBound, "该手机号已被绑定");
                }
                useCode(phone, "reg", b.optString("code"));
                m = newMember(++mSeq);
                m.phone = phone;
                m.pw = need(b, "pw");
                m.name = b.optString("name", phone);
                m.gender = Math.max(0, b.optInt("gender"));
                return loginData(m, d);
            }
            case "/account/reset_password": {
                String phone = need(b, "phone");
                m = byPhone(phone);
                if (m == null) {
                    throw new ApiError(kNotFound, "该手机号未注册");
                }
                useCode(phone, "pwd", b.optString("code"));
                m.pw = need(b, "pw");
                return d.put("mid", m.id);
            }
            case "/s/user/account/openlogin": {
                String open = b.optInt("opentype") + ":" + need(b, "openid");
                m = null;
                for (Member x : mMembers.values()) {
                    m = open.equals(x.open) ? x : m;
                }
                if (m == null) {
                    m = newMember(++mSeq);
                    m.open = open;
                    m.pw = randomHex();
                    m.name = "用户" + m.id;
                }
                loginData(m, d);
                return d.put("passwd", m.pw);
            }

            // ---- subscriptions and groups
            case "/my/subscribe_and_group":
                m = me(b);
                if (b.optInt("t") != m.subT) {
                    d.put("list", pubList(m.subs, m));
                    d.put("t", m.subT);
                }
                return d.put("groups", groupsJson(m));
            case "/pubaccount/subscribe": {
                m = me(b);
                int n = 0;
                for (Long pid : longs(b.optJSONArray("pids"))) {
                    if (mPubs.containsKey(pid) && m.subs.add(pid)) {
                        n++;
                    }
                }
                if (n == 0 && !m.subs.containsAll(longs(b.optJSONArray("pids")))) {
                    throw new ApiError(kNotFound, "公众号不存在");
                }
                m.subT = tick();
                return d;
            }
            case "/pubaccount/unsubscribe": {
                m = me(b);
                long pid = b.optLong("pid");
                m.subs.remove(pid);
                for (Group g : m.groups) {
                    g.pids.remove(pid);
                }
                m.subT = tick();
                return d;
            }
            case "/subscribe/new_subscribe":
                m = me(b);
                return window(articlesOf(m.subs), b, m, d);
            case "/subscribe/group_subscribe": {
                m = me(b);
                Group g = group(m, b.optLong("gid"));
                List<Long> pids = longs(b.optJSONArray("pids"));
                return window(articlesOf(pids.isEmpty() ? g.pids : pids), b, null, d);
            }
            case "/subsgroup/create_group": {
                m = me(b);
                Group g = new Group();
                g.id = ++mSeq;
                g.name = need(b, "name");
                m.groups.add(g);
                return d.put("group", groupJson(g));
            }
            case "/subsgroup/delete_group":
                m = me(b);
                m.groups.remove(group(m, b.optLong("id")));
                return d;
            case "/subsgroup/rename_group":
                m = me(b);
                group(m, b.optLong("id")).name = need(b, "name");
                return d;
            case "/subsgroup/add_pubaccount":
            case "/subsgroup/remove_pubaccount": {
                m = me(b);
                Group g = group(m, b.optLong("gid"));
                for (Long pid : longs(b.optJSONArray("pids"))) {
                    if (path.endsWith("add_pubaccount")) {
                        g.pids.add(pid);
                    } else {
                        g.pids.remove(pid);
                    }
                }
                return d;
            }
            case "/index/check_update": {
                m = me(b);
                int cnt = 0;
                for (Article a : articlesOf(m.subs)) {
                    cnt += a.ct > m.seenCt ? 1 : 0;
                }
                return d.put("cnt", cnt);
            }

            // ---- discovery
            case "/discover/check_flag": {
                int t = b.optInt("t"), flag = 0;
                for (Rec r : mRecs.values()) {
                    flag |= r.ct > t ? 1 : 0;
                }
                for (Topic tp : mTopics.values()) {
                    flag |= tp.ut > t ? 1 : 0;
                }
                return d.put("flag", flag);
            }
            case "/discover/catelist":
                return page(mCategories, b, d);
            case "/discover/pubactlist": {
                List<Long> pids = new ArrayList<>();
                for (Pub p : mPubs.values()) {
                    if (p.cid == b.optInt("cid")) {
                        pids.add(p.id);
                    }
                }
                return page(pubList(pids, opt(b)), b, d);
            }
            case "/user/subscribe":
                return page(pubList(memberOf(b.optLong("mid")).subs, opt(b)), b, d);
            case "/pubaccount/guide":
                return page(pubList(mGuide, opt(b)), b, d);
            case "/pubaccount/ranktype_no_hot": {
                JSONArray list = new JSONArray();
                for (Rank r : mRanks.values()) {
                    if (!r.type.equals("hot")) {
                        JSONObject o = new JSONObject();
                        o.put("type", r.type);
                        o.put("name", r.name);
                        o.put("brief", r.brief);
                        o.put("share_text", r.share);
                        o.put("avatarurl", r.pids.isEmpty() ? "" : kFileHost + "/pubaccount/avatar/id/" + r.pids.get(0));
                        list.put(o);
                    }
                }
                return d.put("list", list);
            }
            case "/pubaccount/ranklist": {
                Rank r = mRanks.get(b.optString("type"));
                if (r == null) {
                    throw new ApiError(kNotFound, "榜单不存在");
                }
                List<Long> pids = new ArrayList<>(r.pids);
                if (r.type.equals("hot")) {
                    pids = new ArrayList<>(mPubs.keySet());
                    pids.sort(Comparator.comparingLong(id -> -subsCount(mPubs.get(id))));
                }
                JSONArray list = pubList(pids, opt(b));
                for (int i = 0; i < list.length(); i++) {
                    list.getJSONObject(i).put("rank_inc", i < r.inc.size() ? r.inc.get(i) : 0);
                }
                return page(list, b, d);
            }
            case "/pubaccountRecommend/topic_list": {
                List<Topic> ts = new ArrayList<>(mTopics.values());
                ts.sort(Comparator.comparingInt(t -> -t.ut));
                JSONArray list = new JSONArray();
                for (Topic t : ts) {
                    JSONObject o = new JSONObject();
                    o.put("tid", t.tid);
                    o.put("name", t.name);
                    o.put("brief", t.brief);
                    o.put("ut", t.ut);
                    o.put("share_text", t.share);
                    Rec first = recsOf(t.tid, -1).stream().findFirst().orElse(null);
                    o.put("avatarurl", first == null ? "" : kFileHost + "/pubaccount/avatar/id/" + first.pid);
                    list.put(o);
                }
                return page(list, b, d);
            }
            case "/pubaccountRecommend/recommend_topic_list":
                return page(recList(recsOf(b.optLong("tid"), -1), opt(b)), b, d);
            case "/pubaccountRecommend/recommendList": {
                Map<Integer, List<Rec>> days = new LinkedHashMap<>();
                for (Rec r : recsOf(0, -1)) {
                    days.computeIfAbsent(dayStart(r.ct), k -> new ArrayList<>()).add(r);
                }
                JSONArray list = new JSONArray();
                for (Map.Entry<Integer, List<Rec>> e : days.entrySet()) {
                    JSONObject o = new JSONObject();
                    o.put("day_t", e.getKey());
                    o.put("more", e.getValue().size() > 3 ? 1 : 0);
                    o.put("list", recList(e.getValue().subList(0, Math.min(3, e.getValue().size())), opt(b)));
                    list.put(o);
                }
                return page(list, b, d);
            }
            case "/pubaccountRecommend/dayRecommends":
                return page(recList(recsOf(0, dayStart(b.optInt("day_t"))), opt(b)), b, d);
            case "/pubaccountRecommend/recommendDetail": {
                Rec r = rec(b.optLong("rid"));
                JSONArray ups = new JSONArray();
                for (Long mid : r.ups) {
                    JSONObject o = new JSONObject();
                    o.put("id", mid);
                    o.put("avatar", mMembers.get(mid).avatar);
                    ups.put(o);
                }
                d.put("info", recJson(r, opt(b)));
                return d.put("up_members", ups);
            }
            case "/pubaccountRecommend/reviews": {
                JSONArray list = new JSONArray();
                for (Comment c : commentsOf(true, b.optLong("bid"))) {
                    list.put(commentJson(c, opt(b)));
                }
                return page(list, b, d);
            }
            case "/pubaccountRecommend/post_review":
            case "/pubaccountRecommend/reply_review": {
                m = me(b);
                Rec r = rec(b.optLong("bid"));
                Comment src = path.endsWith("reply_review") ? comment(b.optLong("rid")) : null;
                return commentJson(newComment(true, r.id, m, need(b, "review"), src), m);
            }
            case "/pubaccountRecommend/del_review":
            case "/article/del_review": {
                m = me(b);
                Comment c = comment(b.optLong("rid"));
                if (c.deleted) {
                    throw new ApiError(kDeleted, "评论已删除");
                }
                if (c.mid != m.id) {
                    throw new ApiError(kNotAllowed, "只能删除自己的评论");
                }
                c.deleted = true;
                return d;
            }
            case "/pubaccountRecommend/upRecommend":
                rec(b.optLong("rid")).ups.add(me(b).id);
                return d;
            case "/pubaccountRecommend/cancelUpRecommend":
                rec(b.optLong("rid")).ups.remove(me(b).id);
                return d;
            case "/pubaccountRecommend/recommend_topic_check":
            case "/pubaccountRecommend/recommend_topic":
            case "/pubaccountRecommend/checkPubaccountCanRecommend":
            case "/pubaccountRecommend/recommendPubaccount": {
                m = me(b);
                long tid = path.contains("topic") ? b.optLong("tid") : 0;
                Pub p = pub(b.optLong("pid"));
                if (tid != 0 && !mTopics.containsKey(tid)) {
                    throw new ApiError(kNotFound, "专题不存在");
                }
                for (Rec r : recsOf(tid, tid == 0 ? dayStart(now()) : -1)) {
                    if (r.pid == p.id) {
                        throw new ApiError(kNotAllowed, tid != 0 ? "该公众号已在专题中" : "该公众号今天已被推荐");
                    }
                }
                if (path.endsWith("recommend_topic") || path.endsWith("recommendPubaccount")) {
                    newRec(tid, p.id, m.id, b.optString("text"), 0);
                    if (tid != 0) {
                        mTopics.get(tid).ut = tick();
                    }
                    mSuccMsg = "推荐成功";
                }
                return d;
            }

            // ---- search
            case "/search/suggest": {
                String q = b.optString("q").toLowerCase();
                JSONArray list = new JSONArray();
                for (Pub p : mPubs.values()) {
                    if (!q.isEmpty() && list.length() < 10 && (p.name.toLowerCase().contains(q) || p.account.toLowerCase().contains(q))) {
                        list.put(p.name);
                    }
                }
                return d.put("list", list);
            }
            case "/search/merge_searchurl":
                return d.put("needSearch", 0);
            case "/search/merge_search": {
                String q = b.optString("query").toLowerCase();
                List<Long> pids = new ArrayList<>();
                for (Pub p : mPubs.values()) {
                    if (!q.isEmpty() && (p.name.toLowerCase().contains(q) || p.account.toLowerCase().contains(q)
                            || p.brief.toLowerCase().contains(q))) {
                        pids.add(p.id);
                    }
                }
                return page(pubList(pids, opt(b)), b, d);
            }

            // ---- public accounts, members, articles, comments, favourites
            case "/pubaccount/detail":
                return d.put("detail", pubJson(pub(b.optLong("pid")), opt(b)));
            case "/pubaccount/articles": {
                Pub p = pub(b.optLong("pid"));
                JSONArray list = new JSONArray();
                Member me = opt(b);
                for (Article a : articlesOf(List.of(p.id))) {
                    list.put(articleJson(a, me));
                }
                d.put("ischeck", 1);
                return page(list, b, d);
            }
            case "/user/favors": {
                Member who = memberOf(b.optLong("mid"));
                List<Long> aids = new ArrayList<>(who.favors.keySet());
                aids.sort(Comparator.comparingInt(aid -> -who.favors.get(aid)));
                JSONArray list = new JSONArray();
                for (Long aid : aids) {
                    list.put(articleJson(mArticles.get(aid), who));
                }
                return page(list, b, d);
            }
            case "/user/profile": {
                Member who = memberOf(b.optLong("mid"));
                Member me = opt(b);
                return d.put("member_info", memberInfo(who, me == who));
            }
            case "/article/info": {
                Article a = article(b);
                Member me = opt(b);
                d.put("pubact", pubJson(pub(a.pid), me));
                d.put("reviews", commentsOf(false, a.id).size());
                d.put("likes", a.likes.size());
                return d.put("liked", me != null && a.likes.contains(me.id) ? 1 : 0);
            }
            case "/article/like":
                article(b).likes.add(me(b).id);
                return d;
            case "/article/cancel_like":
                article(b).likes.remove(me(b).id);
                return d;
            case "/article/report_share":
                article(b);
                mStats.add(new JSONObject(b.toString()).put("path", path));
                return d;
            case "/article/reviews": {
                Article a = article(b);
                Member me = opt(b);
                List<Comment> all = commentsOf(false, a.id);
                List<Comment> hot = hotOf(all);
                JSONArray hotList = new JSONArray(), newList = new JSONArray();
                for (int i = 0; i < hot.size() && i < 3; i++) {
                    hotList.put(commentJson(hot.get(i), me));
                }
                for (int i = 0; i < all.size() && i < kPage; i++) {
                    newList.put(commentJson(all.get(i), me));
                }
                d.put("hotreviews", hotList);
                d.put("newreviews", newList);
                d.put("morehot", hot.size() > 3 ? 1 : 0);
                return d.put("reviews", all.size());
            }
            case "/article/hot_reviews": {
                Member me = opt(b);
                JSONArray list = new JSONArray();
                for (Comment c : hotOf(commentsOf(false, article(b).id))) {
                    list.put(commentJson(c, me));
                }
                return page(list, b, d);
            }
            case "/article/new_reviews": {
                // NewCommentList pages by time ("t": older than)
                Article a = article(b);
                Member me = opt(b);
                long t = b.optLong("t");
                JSONArray list = new JSONArray();
                for (Comment c : commentsOf(false, a.id)) {
                    if (t == 0 || c.ct < t) {
                        list.put(commentJson(c, me));
                    }
                }
                if (t == 0) {
                    page(list, b, d);
                    list = d.getJSONArray("list");
                } else {
                    d.put("more", list.length() > kPage ? 1 : 0);
                    JSONArray cut = new JSONArray();
                    for (int i = 0; i < list.length() && i < kPage; i++) {
                        cut.put(list.get(i));
                    }
                    d.put("list", list = cut);
                }
                return d.put("t", list.length() == 0 ? t : list.getJSONObject(list.length() - 1).getLong("ct"));
            }
            case "/article/post_review":
            case "/article/reply_review": {
                m = me(b);
                Article a = article(b);
                Comment src = path.endsWith("reply_review") ? comment(b.optLong("rid")) : null;
                return commentJson(newComment(false, a.id, m, need(b, "review"), src), m);
            }
            case "/article/like_review": {
                m = me(b);
                Comment c = comment(b.optLong("rid"));
                if (c.deleted) {
                    throw new ApiError(kDeleted, "评论已删除");
                }
                c.likes.add(m.id);
                return d;
            }
            case "/cache/get_article_image_urls": {
                Article a = article(b);
                JSONArray list = new JSONArray();
                for (String src : a.imgs) {
                    list.put(new JSONObject().put("src", src).put("link", src));
                }
                d.put("cache", mSeed.getJSONObject("config").optInt("article_use_cache_disable") == 1 ? 0 : 1);
                return d.put("list", list);
            }
            case "/article/favor": {
                m = me(b);
                Article a = article(b);
                int ft = tick();
                m.favors.remove(a.id);
                m.favors.put(a.id, ft);
                m.delFavors.remove(a.id);
                return d.put("ft", ft);
            }
            case "/my/delfavors":
                m = me(b);
                for (Long aid : longs(b.optJSONArray("aids"))) {
                    if (m.favors.remove(aid) != null) {
                        m.delFavors.put(aid, tick());
                    }
                }
                return d;
            case "/my/favors": {
                m = me(b);
                int t = b.optInt("t"), last = t;
                JSONArray list = new JSONArray(), del = new JSONArray();
                int more = 0;
                for (Map.Entry<Long, Integer> e : m.favors.entrySet()) { // 按收藏时间从旧到新
                    if (e.getValue() > t) {
                        if (list.length() == kPage) {
                            more = 1;
                            break;
                        }
                        list.put(articleJson(mArticles.get(e.getKey()), m));
                        last = e.getValue();
                    }
                }
                if (more == 0) {
                    for (Map.Entry<Long, Integer> e : m.delFavors.entrySet()) {
                        if (e.getValue() > t) {
                            del.put(e.getKey());
                            last = Math.max(last, e.getValue());
                        }
                    }
                }
                d.put("t", last);
                d.put("more", more);
                d.put("list", list);
                return d.put("delids", del);
            }

            // ---- push binding, settings, stats, import
            case "/bind/bind_clientid":
                mClients.put(need(b, "clientid"), me(b).id);
                return d;
            case "/bind/unbind_clientid":
                mClients.remove(b.optString("clientid"));
                return d;
            case "/setting/check_android_update": {
                JSONObject v = mSeed.getJSONObject("version");
                boolean newer = compareVersion(v.getString("ver"), b.optString("h_av", "0")) > 0;
                d.put("update", newer ? 1 : 0);
                if (newer) {
                    d.put("ver", v.getString("ver"));
                    d.put("detail", v.optString("detail"));
                    d.put("link", kFileHost + kApkPath);
                }
                return d;
            }
            case "/config/get": {
                JSONObject res = new JSONObject();
                JSONObject js = mSeed.getJSONObject("js");
                for (Iterator<String> it = js.keys(); it.hasNext(); ) {
                    String name = it.next();
                    res.put(name, new JSONObject().put("md5", md5(js.getString(name))).put("url", kFileHost + "/static/js/" + name));
                }
                d.put("config", new JSONObject(mSeed.getJSONObject("config").toString()));
                return d.put("resource", res);
            }
            case "/stat/report":
            case "/stat/report_user_info":
                mStats.add(new JSONObject(b.toString()).put("path", path));
                return d;
            case "/weixin/upload_screenshot": {
                m = me(b);
                Upload u = files.get("file");
                if (u == null || u.bytes.length == 0) {
                    throw new ApiError(kBadRequest, "没有收到截图");
                }
                String key = "s" + (++mSeq);
                mScreenshots.put(key, u.lines);
                JSONObject data = new JSONObject().put("type", 4);
                for (String c : clientsOf(m)) {
                    pushes.add(new String[]{c, notifyMessage(data)});
                }
                return d.put("key", key);
            }
            case "/weixin/recognize_result": {
                int cn = 0;
                JSONArray list = new JSONArray(), accounts = new JSONArray();
                Member me = opt(b);
                for (String key : strings(b.optJSONArray("keys"))) {
                    List<String> names = mScreenshots.get(key);
                    if (names == null) {
                        continue;
                    }
                    cn++;
                    for (String name : names) {
                        Pub p = pubByName(name);
                        if (p != null) {
                            list.put(pubJson(p, me));
                        } else {
                            JSONObject o = new JSONObject();
                            o.put("name", name);
                            o.put("url", kMainHost + "/search/page?q=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
                            o.put("interval", 0);
                            o.put("import", 1);
                            accounts.put(o);
                        }
                    }
                }
                d.put("result_cn", cn);
                d.put("list", list);
                return d.put("accounts", accounts);
            }
            case "/weixin/import": {
                Matcher mt = Pattern.compile("data-name=\"([^\"]+)\"").matcher(b.optString("html"));
                JSONArray list = new JSONArray();
                while (mt.find()) {
                    Pub p = pubByName(mt.group(1));
                    if (p == null) {
                        p = new Pub();
                        p.id = ++mSeq;
                        p.name = mt.group(1);
                        p.account = "wx" + p.id;
                        p.brief = "";
                        mPubs.put(p.id, p);
                    }
                    list.put(pubJson(p, opt(b)));
                }
                return d.put("list", list);
            }
            default:
                System.err.println("stub server: unknown POST " + path + " " + b);
                throw new ApiError(kBadRequest, "未知接口 " + path);
        }
    }

    // ---------------------------------------------------------------- helpers over the state

    private Member newMember(long id) {
        Member m = new Member();
        m.id = id;
        m.subT = tick();
        m.seenCt = m.subT;
        mMembers.put(id, m);
        return m;
    }

    private Article newArticle(long id, long pid, String title, String html) {
        Article a = new Article();
        a.id = id;
        a.pid = pub(pid).id;
        a.title = title;
        a.body = html;
        a.ct = a.pt = tick();
        Matcher mt = Pattern.compile("<img[^>]*src=\"([^\"]+)\"").matcher(html);
        while (mt.find()) {
            a.imgs.add(mt.group(1));
        }
        mArticles.put(id, a);
        return a;
    }

    private Comment newComment(boolean rec, long target, Member m, String text, Comment src) {
        Comment c = new Comment();
        c.id = ++mSeq;
        c.rec = rec;
        c.target = target;
        c.mid = m.id;
        c.text = text;
        c.src = src;
        c.ct = tick();
        mComments.put(c.id, c);
        return c;
    }

    private Rec newRec(long tid, long pid, long mid, String text, int day) {
        Rec r = new Rec();
        r.id = ++mSeq;
        r.tid = tid;
        r.pid = pid;
        r.mid = mid;
        r.text = text;
        r.day = day;
        r.ct = tick();
        mRecs.put(r.id, r);
        return r;
    }

    private JSONObject loginData(Member m, JSONObject d) throws JSONException {
        String token = randomHex();
        mTokens.put(token, m.id);
        d.put("mid", m.id);
        d.put("token", token);
        return d.put("member_info", memberInfo(m, true));
    }

    /** The member of the body's token; an invalid token is an auth failure. */
    private Member me(JSONObject b) {
        Member m = opt(b);
        if (m == null) {
            throw new ApiError(kAuthFail, "登录已失效，请重新登录");
        }
        return m;
    }

    private Member opt(JSONObject b) {
        Long mid = mTokens.get(b.optString("token"));
        return mid == null ? null : mMembers.get(mid);
    }

    private Member byPhone(String phone) {
        for (Member m : mMembers.values()) {
            if (!phone.isEmpty() && phone.equals(m.phone)) {
                return m;
            }
        }
        return null;
    }

    private Member memberOf(long mid) {
        Member m = mMembers.get(mid);
        if (m == null) {
            throw new ApiError(kNotFound, "用户不存在");
        }
        return m;
    }

    private Pub pub(long pid) {
        Pub p = mPubs.get(pid);
        if (p == null) {
            throw new ApiError(kNotFound, "公众号不存在");
        }
        return p;
    }

    private Pub pubByName(String name) {
        for (Pub p : mPubs.values()) {
            if (p.name.equals(name) || p.account.equals(name)) {
                return p;
            }
        }
        return null;
    }

    private Article article(JSONObject b) {
        Article a = mArticles.get(b.optLong("aid"));
        if (a == null) {
            throw new ApiError(kNotFound, "文章不存在");
        }
        return a;
    }

    private Comment comment(long id) {
        Comment c = mComments.get(id);
        if (c == null) {
            throw new ApiError(kNotFound, "评论不存在");
        }
        return c;
    }

    private Rec rec(long id) {
        Rec r = mRecs.get(id);
        if (r == null) {
            throw new ApiError(kNotFound, "推荐不存在");
        }
        return r;
    }

    private Group group(Member m, long gid) {
        for (Group g : m.groups) {
            if (g.id == gid) {
                return g;
            }
        }
        throw new ApiError(kNotFound, "分组不存在");
    }

    private void useCode(String phone, String type, String code) {
        if (!(type + ":" + code).equals(mCodes.get(phone))) {
            throw new ApiError(kBadCode, "验证码错误");
        }
        mCodes.remove(phone);
    }

    private static String need(JSONObject b, String key) {
        String v = b.optString(key);
        if (v.isEmpty()) {
            throw new ApiError(kBadRequest, "缺少参数 " + key);
        }
        return v;
    }

    private List<String> clientsOf(Member m) {
        List<String> ret = new ArrayList<>();
        for (Map.Entry<String, Long> e : mClients.entrySet()) {
            if (e.getValue() == m.id) {
                ret.add(e.getKey());
            }
        }
        return ret;
    }

    private static String notifyMessage(JSONObject data) {
        JSONObject item = new JSONObject();
        put(item, "data", data);
        JSONObject o = new JSONObject();
        put(o, "list", new JSONArray().put(item));
        return o.toString();
    }

    /** Articles of the accounts, newest first. */
    private List<Article> articlesOf(Collection<Long> pids) {
        List<Article> ret = new ArrayList<>();
        for (Article a : mArticles.values()) {
            if (pids.contains(a.pid)) {
                ret.add(a);
            }
        }
        ret.sort(Comparator.comparingInt(a -> -a.ct));
        return ret;
    }

    /** Time window of subscribed articles: start_t newer than, end_t older than; the member's seen mark follows a refresh. */
    private JSONObject window(List<Article> arts, JSONObject b, Member m, JSONObject d) throws JSONException {
        int start = b.optInt("start_t"), end = b.optInt("end_t"), cnt = 0;
        JSONArray list = new JSONArray();
        int n = 0;
        for (Article a : arts) {
            if ((start == 0 || a.ct > start) && (end == 0 || a.ct < end)) {
                if (++n <= kPage) {
                    list.put(articleJson(a, m));
                    cnt += m != null && a.ct > m.seenCt ? 1 : 0;
                }
            }
        }
        if (m != null && end == 0 && list.length() > 0) {
            m.seenCt = Math.max(m.seenCt, list.getJSONObject(0).getInt("ct"));
        }
        d.put("cnt", m == null ? list.length() : cnt);
        d.put("has_more", n > kPage ? 1 : 0);
        return d.put("list", list);
    }

    private List<Comment> commentsOf(boolean rec, long target) {
        List<Comment> ret = new ArrayList<>();
        for (Comment c : mComments.values()) {
            if (c.rec == rec && c.target == target && !c.deleted) {
                ret.add(0, c);
            }
        }
        return ret;
    }

    /** Recommendations of a topic (tid) or the daily ones (tid 0; of one day when day >= 0), newest first. */
    private List<Rec> recsOf(long tid, int day) {
        List<Rec> ret = new ArrayList<>();
        for (Rec r : mRecs.values()) {
            if (r.tid == tid && (day < 0 || dayStart(r.ct) == day)) {
                ret.add(r);
            }
        }
        ret.sort(Comparator.comparingInt(r -> -r.ct));
        return ret;
    }

    private long subsCount(Pub p) {
        long n = p.baseSubs;
        for (Member m : mMembers.values()) {
            n += m.subs.contains(p.id) ? 1 : 0;
        }
        return n;
    }

    /** One page of a list from "offset": list, total, more, offset (next). */
    /** The hot comments: those with likes, most liked first. */
    private static List<Comment> hotOf(List<Comment> all) {
        List<Comment> hot = new ArrayList<>();
        for (Comment c : all) {
            if (!c.likes.isEmpty()) {
                hot.add(c);
            }
        }
        hot.sort(Comparator.comparingInt(c -> -c.likes.size()));
        return hot;
    }

    private static JSONObject page(JSONArray all, JSONObject b, JSONObject d) throws JSONException {
        int off = Math.max(0, b.optInt("offset")), end = Math.min(all.length(), off + kPage);
        JSONArray list = new JSONArray();
        for (int i = off; i < end; i++) {
            list.put(all.get(i));
        }
        d.put("list", list);
        d.put("total", all.length());
        d.put("more", end < all.length() ? 1 : 0);
        return d.put("offset", end);
    }

    // ---------------------------------------------------------------- JSON of records

    private JSONObject memberInfo(Member m, boolean self) {
        JSONObject o = new JSONObject();
        put(o, "id", m.id);
        put(o, "phone", self ? m.phone : "");
        put(o, "name", m.name);
        put(o, "gender", m.gender);
        put(o, "avatar", m.avatar);
        put(o, "subs", m.subs.size());
        put(o, "favors", m.favors.size());
        return o;
    }

    private JSONObject dump(Member m) {
        JSONObject o = memberInfo(m, true);
        put(o, "guest", m.guest);
        put(o, "pw", m.pw);
        put(o, "subs", new JSONArray(m.subs));
        put(o, "favors", new JSONArray(m.favors.keySet()));
        put(o, "groups", groupsJson(m));
        return o;
    }

    private JSONObject pubJson(Pub p, Member me) {
        JSONObject o = new JSONObject();
        put(o, "id", p.id);
        put(o, "avatar", p.id);
        put(o, "subs", subsCount(p));
        put(o, "name", p.name);
        put(o, "brief", p.brief);
        put(o, "account", p.account);
        put(o, "sub", me != null && me.subs.contains(p.id) ? 1 : 0);
        put(o, "authid", p.authid);
        return o;
    }

    private JSONArray pubList(Collection<Long> pids, Member me) {
        JSONArray a = new JSONArray();
        for (Long pid : pids) {
            if (mPubs.containsKey(pid)) {
                a.put(pubJson(mPubs.get(pid), me));
            }
        }
        return a;
    }

    private JSONObject articleJson(Article a, Member m) {
        JSONObject o = new JSONObject();
        Pub p = mPubs.get(a.pid);
        put(o, "id", a.id);
        put(o, "title", a.title);
        put(o, "pid", a.pid);
        put(o, "pname", p.name);
        put(o, "pt", a.pt);
        put(o, "ct", a.ct);
        put(o, "ft", m != null && m.favors.containsKey(a.id) ? m.favors.get(a.id) : 0);
        put(o, "cid", p.cid);
        put(o, "recommend", 0);
        put(o, "slink", kMainHost + "/a/" + a.id + ".html");
        JSONArray pics = new JSONArray();
        for (String src : a.imgs) {
            pics.put(src.replaceAll("/sz/\\d+x\\d+$", "/sz/216x162"));
        }
        put(o, "pics", pics);
        return o;
    }

    /** Comment: id, mid, mname, mavatar, review, ct (s), likes, liked, sname, sreview (the comment replied to). */
    private JSONObject commentJson(Comment c, Member me) {
        JSONObject o = new JSONObject();
        Member w = mMembers.get(c.mid);
        put(o, "id", c.id);
        put(o, "mid", c.mid);
        put(o, "mname", w.name);
        put(o, "mavatar", w.avatar);
        put(o, "review", c.text);
        put(o, "ct", c.ct);
        put(o, "likes", c.likes.size());
        put(o, "liked", me != null && c.likes.contains(me.id) ? 1 : 0);
        put(o, "sname", c.src == null ? "" : mMembers.get(c.src.mid).name);
        put(o, "sreview", c.src == null ? "" : c.src.deleted ? "该评论已删除" : c.src.text);
        return o;
    }

    private JSONObject recJson(Rec r, Member me) {
        JSONObject o = new JSONObject();
        Member w = mMembers.get(r.mid);
        put(o, "id", r.id);
        put(o, "ct", r.ct);
        put(o, "pubact", pubJson(mPubs.get(r.pid), me));
        put(o, "mid", r.mid);
        put(o, "mname", w == null ? "" : w.name);
        put(o, "mavatar", w == null ? 0 : w.avatar);
        put(o, "text", r.text);
        put(o, "ups", r.ups.size());
        put(o, "upped", me != null && r.ups.contains(me.id) ? 1 : 0);
        return o;
    }

    private JSONArray recList(List<Rec> recs, Member me) {
        JSONArray a = new JSONArray();
        for (Rec r : recs) {
            a.put(recJson(r, me));
        }
        return a;
    }

    private JSONArray groupsJson(Member m) {
        JSONArray a = new JSONArray();
        for (Group g : m.groups) {
            a.put(groupJson(g));
        }
        return a;
    }

    private static JSONObject groupJson(Group g) {
        JSONObject o = new JSONObject();
        put(o, "id", g.id);
        put(o, "name", g.name);
        put(o, "focus", g.focus);
        put(o, "pids", new JSONArray(g.pids));
        return o;
    }

    // ---------------------------------------------------------------- small utilities

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static List<Long> longs(JSONArray a) {
        List<Long> ret = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            ret.add(a.optLong(i));
        }
        return ret;
    }

    private static List<String> strings(JSONArray a) {
        List<String> ret = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            ret.add(a.optString(i));
        }
        return ret;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * The lines of text that Debian's tesseract (chi_sim) reads in a picture, read as one block of text (a screenshot of a
     * list): spaces inside a line dropped, empty lines skipped.
     */
    static List<String> recognise(byte[] picture) throws IOException, InterruptedException {
        File f = File.createTempFile("screenshot", null);
        try {
            Files.write(f.toPath(), picture);
            Process p = new ProcessBuilder("tesseract", f.getPath(), "stdout", "-l", "chi_sim", "--psm", "6")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            List<String> lines = new ArrayList<>();
            for (String line : text.split("\n")) {
                line = line.replaceAll("\\s+", "");
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
            return lines;
        } finally {
            f.delete();
        }
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Seconds, strictly increasing, so that time cursors never skip an item made in the same second, and never ahead of
     * the clock: a second stamp within the same second waits for the next one.
     */
    private synchronized int tick() {
        while (mSeeded && now() <= mLastTick) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        mLastTick = Math.max(mSeeded ? now() : 0, mLastTick + 1);
        return mLastTick;
    }

    private static int dayStart(int t) {
        long off = java.util.TimeZone.getDefault().getOffset(t * 1000L) / 1000;
        return (int) ((t + off) / 86400 * 86400 - off);
    }

    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long d = parseLong(i < x.length ? x[i].replaceAll("\\D", "") : "0") - parseLong(i < y.length ? y[i].replaceAll("\\D", "") : "0");
            if (d != 0) {
                return d > 0 ? 1 : -1;
            }
        }
        return 0;
    }

    private String randomHex() {
        return md5(mRandom.nextLong() + ":" + System.nanoTime());
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
