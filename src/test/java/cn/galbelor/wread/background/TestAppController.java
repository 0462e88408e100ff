package cn.galbelor.wread.background;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import cn.galbelor.wread.background.manager.UpLoadDeviceInfoManager;
import cn.zenrario.push.client.PushManager;
import cn.zenrario.push.service.PushService;
import stubserver.StubServer;

/**
 * The application under Robolectric (robolectric.properties), doing the host's part: the stub server runs, the
 * device is on a network, the process-wide holders start empty for each test as in a new process (the previous
 * one's push stopped), and the PushService that the app binds is created for it.
 */
public class TestAppController extends AppController {
    @Override
    public void onCreate() {
        StubServer.start();
        // the device is on a network (Robolectric's default one has no type name)
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // the push of the previous test's process ends with it
        PushManager.INSTANCE.stop();
        try {
            for (Class<?> c : new Class<?>[] {AppInstances.class, UpLoadDeviceInfoManager.class}) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
            Field command = PushManager.class.getDeclaredField("mPushCommand");
            command.setAccessible(true);
            command.set(PushManager.INSTANCE, null);
            // the service's own process has run PushManager.init before it
            Field sp = PushManager.class.getDeclaredField("sSp");
            sp.setAccessible(true);
            sp.set(null, getSharedPreferences(PushManager.SP_FILE, 0));
            PushManager.sApp = this;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent(this, PushService.class);
        PushService service = Robolectric.buildService(PushService.class, intent).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, PushService.class), service.onBind(intent));
        super.onCreate();
    }
}
