/*
 * Exercises the My tab and its settings screen against the stub server under Robolectric:
 * favourites, skin, cache and notification switches, cache clearing, logout, app update and
 * recommended app downloads. myTab starts the app, closes the guide, waits for the guest token and
 * for all requests to be answered, then shows tab 2 and stores the main activity in the static
 * main. login reaches the login screen through a guest's tap on favourites and signs in a member
 * that register created directly on the server. post asserts a zero "ret" and returns only "data",
 * so a failed setup call fails the test at once. The download tests advance the main looper one
 * task at a time with stepUntil, so short-lived notification states can be seen before later tasks
 * replace them.
 */
package cn.galbelor.wread.ui.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.galbelor.wread.AppTest;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.db.SimpleTable;
import cn.galbelor.wread.receiver.DynamicReceiver;
import cn.galbelor.wread.ui.ActivityMain;

/** The My tab against the stub server: favourites, switches, settings, update, app recommendations. */
public class MyTabTest extends AppTest {

    /** POSTs to the stub server as another device would; returns "data". */
    static JSONObject post(String path, JSONObject body) throws Exception {
        // Same request as a device would make: UTF-8 JSON posted to the stub host.
        HttpURLConnection c = (HttpURLConnection) new URL("http://m.app.example" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject env = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The whole envelope is the assertion message, so a failing "ret" shows the server's
        // reply.
        assertEquals(env.toString(), 0, env.getInt("ret"));
        return env.getJSONObject("data");
    }

    /** A new member registered elsewhere; returns its token. */
    static String register(String phone) throws Exception {
        // The register code is read from the stub server, and the password matches the one login
        // types.
        post("/verifycode/register", new JSONObject().put("phone", phone));
        return post("/account/register", new JSONObject().put("phone", phone).put("pw", "abc123")
                .put("code", server().verifyCode(phone)).put("name", "u" + phone)).getString("token");
    }

    static String phone() {
        // The remainder of nanoTime by 90000000 plus 10000000 gives eight digits, e.g. 5 becomes
        // 10000005, so the phone is "139" plus eight digits.
        return "139" + (System.nanoTime() % 90000000L + 10000000L);
    }

    /**
     * The main activity of the latest myTab call; tests use it to reach other tabs and the screens
     * it starts.
     */
    static ActivityMain main;

    /** The app started, the guide closed, the My tab shown. */
    static ActivityMy myTab() {
        main = startApp();
        next(main).finish();
        // Besides the guest token, all startup requests must be answered so the My tab does not
        // race them.
        waitUntil("guest", () -> AppInstances.getAccount().getToken() != null && requestsAnswered());
        // Index 2 of the tab host is the My tab.
        main.getTabHost().setCurrentTab(2);
        return (ActivityMy) main.getCurrentActivity();
    }

    /** Logs in on the login screen that a guest's click opens. */
    static void login(ActivityMy my, String phone) {
        // As a guest, the favourites entry opens the login screen, which next returns.
        my.findViewById(R.id.tvFavorite).performClick();
        Activity login = next(my);
        ((EditText) login.findViewById(R.id.textUsername)).setText(phone);
        ((EditText) login.findViewById(R.id.textPassword)).setText("abc123");
        login.findViewById(R.id.bnLogin).performClick();
        // The login screen finishes itself on success.
        waitUntil("login", () -> login.isFinishing());
        assertTrue(!AppInstances.getAccount().isGuest());
    }

    @Test
    public void favouritesPagedOpenedAndRemoved() throws Exception {
        String phone = phone();
        String token = register(phone);
        long mid = server().memberByPhone(phone).getLong("id");
        // 22 favourites: more than the server's page of 20
        for (int i = 0; i < 22; i++) {
            // The first 15 favourites use existing articles 1001 to 1015; the other 7 are new
            // articles on account 105, so 22 in all.
            long aid = i < 15 ? 1001 + i : server().addArticle(105, "收藏" + i, "<p>" + i + "</p>");
            post("/article/favor", new JSONObject().put("token", token).put("aid", aid));
        }
        ActivityMy my = myTab();
        login(my, phone);
        my.findViewById(R.id.tvFavorite).performClick();
        Activity fav = next(my);
        ListView list = (ListView) fav.findViewById(R.id.ls_myfavourite);
        // The expected count is the server's own count of this member's favourites.
        int total = server().favourites(mid).size();
        // Reaching the full count means the list also loaded the page beyond the first 20.
        waitUntil("all pages", () -> list.getAdapter().getCount() == total);
        screen(fav, "my_favourites");

        ArticleBaseInfo first = (ArticleBaseInfo) list.getAdapter().getItem(0);
        // Tapping the first row opens the reader, whose title label is compared with the item's
        // sLink.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity read = next(fav);
        assertEquals(first.sLink, ((TextView) read.findViewById(R.id.tvTitle)).getText().toString());
        read.finish();

        // The long-click listener is called directly, then the confirm button of the dialog it
        // raises.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        fav.findViewById(R.id.bnConfirm).performClick();
        waitUntil("removed", () -> list.getAdapter().getCount() == total - 1);
        // The removal reached the server, not only the list.
        assertTrue(!server().favourites(mid).contains(first._id));
    }

    static int rootColor(Activity a) {
        // The root background must be a ColorDrawable, or the cast fails.
        return ((ColorDrawable) a.findViewById(R.id.rootView).getBackground()).getColor();
    }

    @Test
    public void skinCacheAndFeedbackSwitches() throws Exception {
        String phone = phone();
        // Two subscriptions give the subscribed article list something to show and cache.
        post("/pubaccount/subscribe", new JSONObject().put("token", register(phone)).put("pids", new JSONArray().put(101).put(104)));
        ActivityMy my = myTab();
        login(my, phone);
        // The Subscribe tab's activity, to check that the skin switch reaches other tabs too.
        Activity subscribe = main.getLocalActivityManager().getActivity("tab_subscribe");
        // The night color comes from the bg_22 resource, and the day color is read before any
        // switch.
        int night = my.getResources().getColor(R.color.bg_22), day = rootColor(subscribe);

        my.findViewById(R.id.vSKinModeSwitch).performClick();
        assertTrue(my.findViewById(R.id.vSKinModeSwitch).isSelected());
        assertEquals(night, rootColor(my));
        assertNotEquals(day, rootColor(subscribe));
        screen(main, "my_night");
        my.findViewById(R.id.vSKinModeSwitch).performClick();
        // Switching back restores the day background on the other tab.
        assertEquals(day, rootColor(subscribe));

        // on a mobile network nothing is cached; switched off, then on again on Wi-Fi, the articles are cached
        waitUntil("articles listed", () -> AppInstances.getSubscribedArticleList().itemCount() > 0
                && !AppInstances.getSubscribedArticleList().isQuerying());
        View cache = my.findViewById(R.id.vWIFICacheSwitch);
        // The Wi-Fi cache switch starts on.
        assertTrue(cache.isSelected());
        cache.performClick();
        assertTrue(!cache.isSelected() && !AppInstances.getAppAttriManager().isSubscribeArticleCacheEnable());
        // Switched off, the article cache table is empty.
        assertEquals(0, SimpleTable.queryAll("subscribe_article_cache").size());
        ConnectivityManager cm = (ConnectivityManager) my.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a connected Wi-Fi network before the switch is turned on
        // again.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        cache.performClick();
        assertTrue(cache.isSelected());
        waitUntil("articles cached", () -> SimpleTable.queryAll("subscribe_article_cache").size() > 0);

        my.findViewById(R.id.tvFeedback).performClick();
        // The feedback tap is checked through the FeedbackAgent log tag, by a line starting with
        // startFeedbackActivity.
        assertTrue(ShadowLog.getLogsForTag("FeedbackAgent").stream().anyMatch(l -> l.msg.startsWith("startFeedbackActivity")));
    }

    static Activity setting(ActivityMy my) {
        // The navbar's right button opens the settings screen.
        my.findViewById(R.id.vgNavbarRight).performClick();
        return next(my);
    }

    @Test
    public void settingSwitchCacheLikePagesAndLogout() throws Exception {
        String phone = phone();
        register(phone);
        ActivityMy my = myTab();
        login(my, phone);
        File pic = new File(AppInstances.getPathManager().pictureDir(), "cached.jpg");
        // A 5000-byte picture ensures the cache size is not zero before clearing.
        Files.write(pic.toPath(), new byte[5000]);
        // Night skin is turned on before the settings screen opens.
        my.findViewById(R.id.vSKinModeSwitch).performClick();
        Activity setting = setting(my);
        // opened in the night skin: its labels stand out from the night background
        assertTrue(Color.red(((TextView) setting.findViewById(R.id.tvPrivacy)).getCurrentTextColor()) - Color.red(rootColor(setting)) > 100);

        View notify = setting.findViewById(R.id.vArticleUpdateNotifySwitch);
        assertTrue(notify.isSelected());
        notify.performClick();
        // Turning the update notification off also clears the stored attribute.
        assertTrue(!notify.isSelected() && !AppInstances.getAppAttriManager().isArticleUpdateNotifyEnable());

        TextView size = (TextView) setting.findViewById(R.id.tvCacheSize);
        // The size label is filled in later, so the test waits for its prefix.
        waitUntil("cache size", () -> size.getText().toString().startsWith("当前缓存:"));
        assertNotEquals("当前缓存:0.00B", size.getText().toString());
        screen(setting, "my_setting");
        setting.findViewById(R.id.rlClearCache).performClick();
        // Clearing asks for confirmation first.
        setting.findViewById(R.id.bnConfirm).performClick();
        waitUntil("cache cleared", () -> size.getText().toString().equals("当前缓存:0.00B"));
        // Clearing removed the picture file itself.
        assertTrue(!pic.exists());

        setting.findViewById(R.id.tvGiveALike).performClick();
        // The rating tap raises a market URI built from the package name.
        assertEquals("market://details?id=" + setting.getPackageName(), shadowOf(setting).getNextStartedActivity().getDataString());

        // pages[i] is expected to load urls[i] in the web screen.
        int[] pages = {R.id.tvPrivacy, R.id.tvRelief};
        String[] urls = {"http://app.example/help/privacy.html", "http://app.example/help/disclaimer.html"};
        for (int i = 0; i < 2; i++) {
            setting.findViewById(pages[i]).performClick();
            Activity web = next(setting);
            assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
            web.finish();
        }

        setting.findViewById(R.id.bnLogout).performClick();
        setting.findViewById(R.id.bnConfirm).performClick();
        assertTrue(setting.isFinishing());
        // After logout the app signs in as a guest again, with a new token.
        waitUntil("guest again", () -> AppInstances.getAccount().isGuest() && AppInstances.getAccount().getToken() != null);
    }

    /** Runs the main looper one task at a time until the condition holds. */
    static void stepUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The 15-second deadline is checked only while the looper is idle; busy, it runs one task
        // and tests the condition again.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                assertTrue("timed out: " + what, System.currentTimeMillis() < end);
                // Short sleeps let background threads, such as the download, progress.
                Thread.sleep(5);
            }
        }
    }

    /** The apk install intent the app raised last, or null. */
    static Intent installIntent() {
        // getNextStartedActivity takes the intent off the queue, so each call sees a newer one;
        // intents of another type give null.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i != null && "application/vnd.android.package-archive".equals(i.getType()) ? i : null;
    }

    @Test
    public void updateOfferedDownloadedAndInstalled() throws Exception {
        Activity setting = setting(myTab());
        View isNew = setting.findViewById(R.id.ivNew);
        // The update is offered once the new-version mark shows.
        waitUntil("update offered", () -> isNew.getVisibility() == View.VISIBLE);
        setting.findViewById(R.id.relaCheckUpdate).performClick();
        // The dialog title ends with the stub server's version.
        assertTrue(((TextView) setting.findViewById(R.id.title)).getText().toString().endsWith("新版9.9.0"));
        screen(setting, "my_update_offered");
        setting.findViewById(R.id.bnConfirm).performClick();

        ShadowNotificationManager nm = shadowOf((NotificationManager) setting.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification[] done = new Notification[1];
        // Stores the notification once it has a content intent, i.e. the finished download's; the
        // one-element array lets the lambda assign it.
        stepUntil("download done", () -> (done[0] = nm.getNotification(0)) != null && done[0].contentIntent != null);
        assertTrue(nm.getNotification(0).contentView != null);
        // Finishing removes the notification and starts an activity: the install.
        stepUntil("install raised", () -> nm.getNotification(0) == null && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = installIntent();
        File apk = new File(install.getData().getPath());
        // The apk is named after the package.
        assertEquals(setting.getPackageName() + ".apk", apk.getName());
        assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).startsWith("PK stub apk"));

        // the finished notification's tap: a broadcast that DynamicReceiver turns into the install intent
        done[0].contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Sending the stored intent raises a fresh install intent for the same file.
        assertEquals(install.getData(), installIntent().getData());
        // and only from senders that hold the app's signature permission
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(w ->
                w.broadcastReceiver instanceof DynamicReceiver && "cn.galbelor.wread.permission.BROADCAST".equals(w.broadcastPermission)));
        // the auto-install action, to the receiver the manifest declares for it
        setting.sendBroadcast(new Intent(cn.galbelor.wread.background.utils.PendingIntentReceiver.kActionAutoInstall));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(install.getData(), installIntent().getData());
    }

    @Test
    public void recommendedAppDownloadedAndInstalled() throws Exception {
        ActivityMy my = myTab();
        my.findViewById(R.id.tvAppRec).performClick();
        Activity rec = next(my);
        WebView web = (WebView) rec.findViewById(R.id.webView);
        // The recommendation page comes from the stub host.
        assertEquals("http://apprec.example/tuijian/android.html", shadowOf(web).getLastLoadedUrl());
        screen(rec, "my_app_recommend");
        // the page's download link, as the WebView hands it to the app when it is tapped
        String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The first href of the page, resolved against the page's URL so a relative link works.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(link.find());
        String url = new URL(new URL(shadowOf(web).getLastLoadedUrl()), link.group(1)).toString();
        // The WebView's download listener is called directly, as on a tap, with the apk MIME type.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "application/vnd.android.package-archive", 0);

        ShadowNotificationManager nm = shadowOf((NotificationManager) rec.getSystemService(Context.NOTIFICATION_SERVICE));
        stepUntil("progress shown", () -> nm.getNotification(0) != null);
        // The progress notification's ticker is checked against the app's expected text.
        assertEquals("好读", nm.getNotification(0).tickerText);
        // Finished, the notification is gone and an install activity was started.
        stepUntil("install raised", () -> nm.getNotification(0) == null && shadowOf(rec).peekNextStartedActivity() != null);
        File apk = new File(installIntent().getData().getPath());
        assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).startsWith("PK stub apk"));
        // a second download starts a progress notification of its own, not the finished one
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "application/vnd.android.package-archive", 0);
        stepUntil("progress shown again", () -> nm.getNotification(0) != null);
        // A progress notification carries no text extra.
        assertEquals(null, nm.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
