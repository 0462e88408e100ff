package cn.galbelor.wread.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import cn.galbelor.wread.AppTest;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.notify.NotifyMessageHandler;
import cn.galbelor.wread.ui.ActivityMain;
import cn.galbelor.wread.ui.my.ActivityMy;
import cn.galbelor.wread.ui.utils.OpenActivityUtils;
import cn.zenrario.push.client.PushManager;
import cn.zenrario.push.service.PushService;

/** The push client from the app's start against the stub server's push side. */
public class PushTest extends AppTest {

    /**
     * Host's part: a device's active network has a type name ("WIFI"), which the SYN carries;
     * Robolectric's default one has none. Set before the push thread's first retry.
     */
    @Before
    public void wifi() {
        wifiNetwork();
    }

    /**
     * The push thread outlives the test under Robolectric: stop it, as the process' end would (a running one
     * keeps cancelling the heartbeat alarm of the next test's thread, AlarmManager's state being shared).
     */
    @After
    public void stopPush() {
        PushManager.INSTANCE.stop();
    }

    public static void wifiNetwork() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static long member() throws Exception {
        JSONObject m = server().memberByToken(AppInstances.getAccount().getToken());
        return m == null ? 0 : m.getLong("id");
    }

    /** Waits until a connected push client other than the given ones is bound to the account's member; returns its id. */
    public static String boundClient(String... not) {
        List<String> found = new ArrayList<>();
        waitUntil("push client bound to the member", () -> {
            try {
                List<String> ids = server().clientIds(member());
                ids.retainAll(server().push().connectedClients());
                ids.removeAll(Arrays.asList(not));
                found.addAll(ids);
                return !ids.isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return found.get(0);
    }

    @Test
    public void connectsHeartbeatsReconnectsAndFollowsTheAccount() throws Exception {
        ActivityMain main = startApp();
        next(main).finish();
        String c1 = boundClient();
        // heartbeat alarm set by the push thread: a HEART goes out
        int hearts = server().push().hearts();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (a.operation != null && shadowOf(a.operation).isBroadcast()) {
                a.operation.send();
            }
        }
        waitUntil("heartbeat", () -> server().push().hearts() > hearts);
        // REROUTE and a dropped socket: each time a new connection whose id is bound
        assertTrue(server().push().reroute(c1));
        String c2 = boundClient(c1);
        server().push().drop(c2);
        String c3 = boundClient(c2);
        // login: the client goes to the member; logout: unbound from it, bound to the new guest
        main.getTabHost().setCurrentTab(2);
        ActivityMy my = (ActivityMy) main.getCurrentActivity();
        my.findViewById(R.id.linearAvatarAndNickName).performClick();
        Activity login = next(main);
        login.findViewById(R.id.viewQQLogin).performClick();
        waitUntil("logged in", () -> !AppInstances.getAccount().isGuest());
        long user = member();
        waitUntil("bound to the user", () -> server().clientIds(user).contains(c3));
        my.findViewById(R.id.vgNavbarRight).performClick();
        Activity setting = next(main);
        setting.findViewById(R.id.bnLogout).performClick();
        setting.findViewById(R.id.bnConfirm).performClick();
        waitUntil("new guest", () -> AppInstances.getAccount().isGuest() && AppInstances.getAccount().getToken() != null);
        long guest = member();
        waitUntil("bound to the new guest", () -> server().clientIds(guest).contains(c3));
        assertFalse(server().clientIds(user).contains(c3));
        // a destroyed service leaves neither its receiver nor a pushing thread behind
        ServiceController<PushService> old = Robolectric.buildService(PushService.class).create();
        int receivers = shadowOf((Application) app()).getRegisteredReceivers().size();
        Object thread = ReflectionHelpers.getField(old.get(), "mMessageThread");
        old.destroy();
        assertEquals(receivers - 1, shadowOf((Application) app()).getRegisteredReceivers().size());
        assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(thread, "needPushing"));
    }

    @Test
    public void pushedNoticeIsAckedAndShownTappingOpensMain() throws Exception {
        ActivityMain main = startApp();
        next(main).finish();
        String c = boundClient();
        int acked = server().push().acked().size();
        assertTrue(server().push().send(c, "{\"list\":[{\"data\":{\"aps\":{\"type\":-1,"
                + "\"aps\":{\"alert\":{\"body\":\"今晚有新专题\"},\"defaults\":1}}}}]}"));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("notification", () -> shadowOf(nm).getNotification(NotifyMessageHandler.kNotifyIDDefault) != null);
        assertEquals(acked + 1, server().push().acked().size());
        Notification n = shadowOf(nm).getNotification(NotifyMessageHandler.kNotifyIDDefault);
        assertEquals("今晚有新专题", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // tapping it: ActivityMain, brought to the front with the notification's screen type
        n.contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());
        assertEquals(OpenActivityUtils.ActivityType.kNone.toInt(), open.getIntExtra(OpenActivityUtils.kKeyActivityType, 0));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, open);
    }
}
