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

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.ui.bitmap.BitmapCache;
import cn.galbelor.wread.background.article.ArticleLikeTask;
import cn.galbelor.wread.background.article.ArticleReportTask;
import cn.galbelor.wread.background.discovery.recommend.RecommendInfoList;
import cn.galbelor.wread.background.discovery.recommend.RecommendUpTask;
import cn.galbelor.wread.background.manager.UpLoadDeviceInfoManager;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroupManager;
import cn.galbelor.wread.background.utils.WeiXinHelper;
import cn.galbelor.wread.ui.ActivityMain;
import cn.galbelor.wread.ui.article.read.ArticleCommentController;
import cn.galbelor.wread.ui.discovery.FragmentHot;
import cn.galbelor.wread.ui.discovery.FragmentRank;
import cn.galbelor.wread.ui.discovery.FragmentRecommend;
import cn.galbelor.wread.ui.pubaccount.detail.PubAccountGroupDialog;
import cn.galbelor.wread.ui.subscribe.ActivitySubscribe;
import cn.galbelor.wread.ui.subscribe.FragmentSubscribedArticles;
import cn.galbelor.wread.ui.subscribe.SubscribeGroupSheet;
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
            // each holder of an instance (managers, tasks, lists, live screens and views, contexts), empty in a new process
            for (Class<?> c : new Class<?>[] {AppInstances.class, UpLoadDeviceInfoManager.class, RecommendUpTask.class,
                    RecommendInfoList.class, SubscribeGroupManager.class, ArticleLikeTask.class, ArticleReportTask.class,
                    ArticleCommentController.class, BitmapCache.class, HttpEngine.class, WeiXinHelper.class, ActivityMain.class,
                    ActivitySubscribe.class, FragmentSubscribedArticles.class, SubscribeGroupSheet.class, FragmentHot.class,
                    FragmentRank.class, FragmentRecommend.class, PubAccountGroupDialog.class}) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                            && !f.getType().isPrimitive() && f.getType() != String.class) {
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
