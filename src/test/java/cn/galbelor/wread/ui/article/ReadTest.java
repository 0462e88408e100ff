/*
 * Exercises the article reader reached from the subscribe tab. The tests cover loading the cached
 * page and injecting scripts, like and favourite after a login, the more-actions panel (font size,
 * night mode, copying and opening the link), sharing with its report to the server, and the image
 * pager with saving. openArticle is the shared path: it subscribes through the guide, passes the
 * guide's result to the main activity, waits until the article is cached and its row appears,
 * clicks the row and returns the reader. RecordingWebView shadows WebView so every loaded URL can
 * be checked in order. layout and find reach views that exist only after a measure pass or sit in
 * sheets and dialogs; newMember and post call the stub server over HTTP directly, outside the app.
 */
package cn.galbelor.wread.ui.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.cydevex.data.Picture;
import cn.cydevex.util.StringUtil;
import cn.galbelor.wread.AppTest;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.article.cache.ArticleCacheModel;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.ui.ActivityMain;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.ui.article.read.ActivityRead;
import cn.galbelor.wread.ui.article.read.ViewArticleMoreActions;
import cn.galbelor.wread.ui.article.read.showimage.ActivityShowArticleImages;
import cn.galbelor.wread.ui.utils.ShareHelper;
import cn.galbelor.wread.ui.pubaccount.detail.ActivityPubAccountDetail;

/** The reader, reached from an article row of the Subscribe tab. */
public class ReadTest extends AppTest {

    /** The WebView's host part: it records every URL the app loads (Robolectric's keeps the last only). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every URL passed to loadUrl, in call order, so tests can check that the injected script
         * comes before the finish callback.
         */
        public final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // Delegating after recording keeps the base shadow's own state of the last load.
            super.loadUrl(url);
        }
    }

    /**
     * Measures and lays out the whole window at a fixed 480 by 800 pixels. Adapter-backed lists
     * create their child rows during layout, so this pass comes before any getChildAt or find that
     * looks for rows.
     */
    static void layout(Activity a) {
        View v = a.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    /**
     * Depth-first search that returns the first view with the id, checking v itself first. It can
     * start from any root, such as the window's decor view, so it also reaches sheets and dialogs
     * added there.
     */
    static View find(View v, int id) {
        if (v.getId() == id) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), id);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** Starts the app, subscribes to the guide's first account (科技早知道) and opens its article from the Subscribe tab. */
    static ActivityRead openArticle(ActivityMain main, long aid) {
        Activity guide = next(main);
        ListView accounts = ((QueryListView) guide.findViewById(R.id.lvOfficialAccount)).listView();
        // Layout is repeated inside the wait, because rows appear only once the accounts have
        // loaded and a layout pass has run.
        waitUntil("guide accounts", () -> {
            layout(guide);
            return find(accounts, R.id.rlGuideItem) != null;
        });
        // Selects the first guide item found in tree order.
        find(accounts, R.id.rlGuideItem).performClick();
        guide.findViewById(R.id.bnSubscribe).performClick();
        ((ShadowActivity) Shadow.extract(main)).receiveResult(guide.getIntent(), shadowOf(guide).getResultCode(), null);
        Activity subscribe = main.getCurrentActivity();
        // Waits until the article is in the local database cache, so the reader loads the cached
        // page that the first test checks.
        waitUntil("article cached", () -> new ArticleCacheModel(aid, "").loadFromLocalDB());
        waitUntil("article list", () -> {
            layout(main);
            return subscribe.findViewById(R.id.listView) != null;
        });
        ListView articles = ((QueryListView) subscribe.findViewById(R.id.listView)).listView();
        waitUntil("articles", () -> {
            layout(main);
            for (int i = 0; i < articles.getChildCount(); i++) {
                Object tag = articles.getChildAt(i).getTag();
                if (tag instanceof ArticleBaseInfo && ((ArticleBaseInfo) tag)._id == aid) {
                    // performItemClick takes an adapter position, so the child index is offset by
                    // the first visible position; the click's return value ends the wait.
                    return articles.performItemClick(articles.getChildAt(i), articles.getFirstVisiblePosition() + i, 0);
                }
            }
            return false;
        });
        return (ActivityRead) next(main);
    }

    static ActivityRead.JSInterface js(ActivityRead read) {
        // The object the reader registered under the name the injected script calls, so tests can
        // call its methods as the page would.
        return (ActivityRead.JSInterface) shadowOf((WebView) read.findViewById(R.id.webView)).getJavascriptInterface("jsListener");
    }

    static List<String> urls(ActivityRead read) {
        // This cast holds only when RecordingWebView is the shadow in effect for WebView.
        return ((RecordingWebView) Shadow.extract(read.findViewById(R.id.webView))).urls;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Counter seeded from the clock so phone numbers differ between runs; taking it modulo 10^8
     * keeps it to eight digits.
     */
    private static long sSeq = System.nanoTime() % 100000000L;

    /** Registers a new member with the stub server directly; returns its phone (password "secret1"). */
    static String newMember() throws Exception {
        // Three fixed digits followed by eight zero-padded ones; for example, sSeq 42 gives
        // 13700000042.
        String phone = "137" + String.format("%08d", ++sSeq % 100000000L);
        post("/verifycode/register", new JSONObject().put("phone", phone));
        // The verification code is read back from the stub server, and the password is encoded
        // with the app's own routine so a later login with "secret1" matches.
        post("/account/register", new JSONObject().put("phone", phone).put("code", server().verifyCode(phone))
                .put("name", "读者" + sSeq % 1000).put("pw", StringUtil.encodePassword("secret1")));
        return phone;
    }

    /**
     * Writing a body with output enabled makes HttpURLConnection send a POST; the stream is closed
     * before the reply is read and parsed as JSON.
     */
    static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://m.app.example" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Logs in on the login screen that `from` started; returns the login activity once it finished. */
    static Activity login(Activity from, String phone) {
        Activity login = next(from);
        ((EditText) login.findViewById(R.id.textUsername)).setText(phone);
        ((EditText) login.findViewById(R.id.textPassword)).setText("secret1");
        login.findViewById(R.id.bnLogin).performClick();
        // The login screen finishing itself is taken as success.
        waitUntil("logged in", login::isFinishing);
        return login;
    }

    @Test
    public void articleLoadsWithJsCountsAccountAndReadMark() throws Exception {
        ActivityMain main = startApp();
        cn.galbelor.wread.background.manager.OnlineResourceManager res = AppInstances.getOnlineResourceManager();
        // Waits until the online day script is cached with content, since the injected script
        // checked below must come from it.
        waitUntil("online script", () -> res.getDayJsCachePath() != null && new File(res.getDayJsCachePath()).length() > 0);
        ActivityRead read = openArticle(main, 1001);
        String link = "http://m.app.example/a/1001.html";
        // the subscribed article was cached (page and images): the reader loads the cached page
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) read.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
        // The cached page is loaded as data with the asset base URL instead of being fetched from
        // its link.
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains("新一代芯片发布") && page.data.contains("<p id=\"js_name\">科技早知道"));
        assertEquals(link, text(read, R.id.tvTitle));
        // the page finished loading: the app injects its JS, then tells the page's listener
        WebView web = (WebView) read.findViewById(R.id.webView);
        // onPageFinished is called by hand to trigger the app's script injection.
        shadowOf(web).getWebViewClient().onPageFinished(web, link);
        List<String> urls = urls(read);
        // The first load is the injected script and does not yet contain the finish callback.
        assertTrue(urls.get(0).startsWith("javascript:(function(){") && !urls.get(0).contains("loadJSFinished"));
        // the online script, which binds the account name, the images and the source link as the asset one does
        assertTrue(urls.get(0).contains("padding") && urls.get(0).contains("'js_name'") && urls.get(0).contains("L.onImgClick(urls, cur)"));
        // The callback comes as a second, separate load.
        assertEquals("javascript:(function(){window.jsListener.loadJSFinished();})()", urls.get(1));
        JSONObject info = post("/article/info", new JSONObject().put("aid", 1001)).getJSONObject("data");
        // The comment count must match the server's reviews field; the like count shows empty text
        // when the server has none.
        waitUntil("counts", () -> text(read, R.id.tvCommentCount).equals("" + info.optInt("reviews")));
        assertEquals(info.getInt("likes") > 0 ? "" + info.getInt("likes") : "", text(read, R.id.tvLikeCount));
        screen(read, "read");
        js(read).clickPub();
        Activity detail = next(read);
        assertTrue(detail instanceof ActivityPubAccountDetail);
        assertEquals("科技早知道", ((TextView) find(detail.getWindow().getDecorView(), R.id.textArticleTitle)).getText().toString());
        // the detail covers the reader: paused, the article counts as read
        ReflectionHelpers.callInstanceMethod(Activity.class, read, "performPause");
        assertTrue(AppInstances.getReadStateManager().containID(1001));
    }

    @Test
    public void guestLikeGoesToLoginThenLikeAndFavourite() throws Exception {
        String phone = newMember();
        ActivityMain main = startApp();
        ActivityRead read = openArticle(main, 1001);
        // A token being present means the guest account is ready before the first like tap.
        waitUntil("info", () -> AppInstances.getAccount().getToken() != null);
        read.findViewById(R.id.rlLike).performClick();
        Activity login = login(read, phone);
        // The login's result code and intent are delivered to the reader by hand, so the reader
        // continues as the logged-in member.
        shadowOf(read).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        long mid = server().memberByPhone(phone).getLong("id");
        waitUntil("the article's info for the member", AppTest::requestsAnswered);
        // The server's like count is taken as the baseline only once the member's article info has
        // loaded.
        int likes = server().article(1001).getInt("likes");
        read.findViewById(R.id.rlLike).performClick();
        waitUntil("liked on server", () -> {
            try {
                return server().article(1001).getInt("likes") == likes + 1 && requestsAnswered();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(read.findViewById(R.id.ivLikeArticle).isSelected());
        assertEquals("" + (likes + 1), text(read, R.id.tvLikeCount));
        read.findViewById(R.id.ivFavor).performClick();
        waitUntil("favourite", () -> read.findViewById(R.id.ivFavor).isSelected());
        assertTrue(server().favourites(mid).contains(1001L));
    }

    @Test
    public void moreActionsFontNightAndSourceLink() {
        ActivityMain main = startApp();
        ActivityRead read = openArticle(main, 1001);
        WebView web = (WebView) read.findViewById(R.id.webView);
        read.findViewById(R.id.vZoomFontSize).performClick();
        read.findViewById(R.id.tvFontBig).performClick();
        // The large font option must change the WebView's text zoom.
        assertEquals(117, web.getSettings().getTextZoom());
        read.findViewById(R.id.vNightMode).performClick();
        assertEquals(View.VISIBLE, read.findViewById(R.id.vNightMask).getVisibility());
        // Night mode injects a script, which is the most recent URL loaded.
        String night = urls(read).get(urls(read).size() - 1);
        assertTrue(night.startsWith("javascript:(function(){"));
        screen(read, "read_more_night");
        // Back closes the more-actions panel rather than the reader, so the title taps below still
        // reach the reader.
        read.onBackPressed(); // closes the panel
        // Each title tap opens the link menu again, once for copying and once for opening in the
        // browser.
        read.findViewById(R.id.tvTitle).performClick();
        read.findViewById(R.id.tvCopy).performClick();
        ClipboardManager cm = (ClipboardManager) read.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://m.app.example/a/1001.html", cm.getText().toString());
        read.findViewById(R.id.tvTitle).performClick();
        read.findViewById(R.id.tvOpenByBrowser).performClick();
        Intent view = shadowOf(read).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://m.app.example/a/1001.html", view.getDataString());
        // a link in the page, through the JS listener
        js(read).clickOpenSourceUrl("http://app.example/source");
        // Started activities are taken one by one until the browser intent for the source link
        // appears.
        waitUntil("browser", () -> {
            Intent i = shadowOf(read).getNextStartedActivity();
            return i != null && "http://app.example/source".equals(i.getDataString());
        });
        // closed: its panel no longer follows the app-wide skin
        new Instrumentation().callActivityOnDestroy(read);
        // Reads the attributes manager's listener set by reflection; after destroy, no
        // more-actions panel may remain in it.
        Set<?> skin = ReflectionHelpers.getField(AppInstances.getAppAttriManager(), "listeners");
        assertFalse(skin.stream().anyMatch(l -> l instanceof ViewArticleMoreActions));
    }

    @Test
    public void shareReportsAndSharesTheShareUrl() throws Exception {
        ActivityMain main = startApp();
        ActivityRead read = openArticle(main, 1001);
        waitUntil("token", () -> AppInstances.getAccount().getToken() != null);
        // The current number of server stats entries, so the new report is the entry at this
        // index.
        int stats = server().stats().size();
        read.findViewById(R.id.ivShare).performClick();
        ViewGroup sheet = (ViewGroup) find(read.getWindow().getDecorView(), R.id.vgActionContainer);
        for (int i = 0; i < sheet.getChildCount(); i++) {
            // Share sheet buttons are tagged with their target; the one equal to the helper's tag
            // constant is clicked.
            if (Integer.valueOf(ShareHelper.kTagWX).equals(sheet.getChildAt(i).getTag())) {
                sheet.getChildAt(i).performClick();
            }
        }
        waitUntil("shared", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        String url = ServerHelper.getShareUrlPrefix() + "article.html?id=1001";
        boolean logged = false;
        // The share counts as done only if a log line under the sharing library's tag names both
        // the target and the share URL, which is built from the server helper's prefix and the
        // article id.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("UMSocialService")) {
            logged |= l.msg.contains("WEIXIN") && l.msg.contains(url);
        }
        assertTrue(logged);
        waitUntil("report", () -> server().stats().size() > stats);
        // The first entry past the baseline is this share's report: its path, article id and
        // target.
        JSONObject r = server().stats().get(stats);
        assertEquals("/article/report_share", r.getString("path"));
        assertEquals(1001, r.getLong("aid"));
        assertEquals("weixin", r.getString("to"));
    }

    @Test
    public void imageClickedOpensPagerAtItAndSaves() {
        ActivityMain main = startApp();
        ActivityRead read = openArticle(main, 1001);
        String[] imgs = {"http://file.app.example/img/article/id/100101/sz/640x360", "http://file.app.example/img/article/id/100102/sz/640x360"};
        // Simulates the page's image click with the full list and the second image, so the pager
        // shows "2/2" and item index 1.
        js(read).onImgClick(imgs, imgs[1]);
        ActivityShowArticleImages pager = (ActivityShowArticleImages) next(read);
        assertEquals("2/2", text(pager, R.id.tvPosition));
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.viewPager)).getCurrentItem());
        Picture pic = AppInstances.getPictureManager().getPicture(imgs[1]);
        // The image downloads asynchronously; repeated layouts keep the pager's pages created
        // while waiting.
        waitUntil("image", () -> {
            layout(pager);
            return pic.isDownloaded();
        });
        screen(pager, "read_images");
        pager.findViewById(R.id.ivSave).performClick();
        // The saved file is named from the first 16 hex characters of the URL's MD5 plus ".jpg" in
        // the save folder, and its size must equal the cached picture's.
        File saved = new File(AppInstances.getPathManager().getSavePicUrl() + StringUtil.toMD5Hex(imgs[1]).substring(0, 16) + ".jpg");
        assertTrue(saved.length() > 0 && saved.length() == new File(pic.cachePath()).length());
    }
}
