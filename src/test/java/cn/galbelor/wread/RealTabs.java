package cn.galbelor.wread;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own shadows of TabActivity and TabHost keep tabs in a list of their own, with a detached TabHost and
 * no tab activities. ActivityMain needs the framework's: these shadows leave TabActivity, TabHost and TabSpec to
 * their real code, and start the tab activities as the host would (robolectric.properties).
 */
public class RealTabs {

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
        @RealObject
        private TabActivity realActivity;

        @Implementation
        protected TabHost getTabHost() {
            return reflector(TabActivityReflector.class, realActivity).getTabHost();
        }

        @Implementation
        protected TabWidget getTabWidget() {
            return reflector(TabActivityReflector.class, realActivity).getTabWidget();
        }

        @Implementation
        @Override
        protected Activity getCurrentActivity() {
            return reflector(ActivityGroupReflector.class, realActivity).getCurrentActivity();
        }
    }

    @ForType(TabActivity.class)
    interface TabActivityReflector {
        @Direct
        TabHost getTabHost();

        @Direct
        TabWidget getTabWidget();
    }

    @ForType(ActivityGroup.class)
    interface ActivityGroupReflector {
        @Direct
        Activity getCurrentActivity();
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** The host's part of LocalActivityManager: it starts each tab activity, as a child of the tab activity group. */
    @Implements(LocalActivityManager.class)
    public static class HostedTabActivities {
        @RealObject
        private LocalActivityManager realManager;
        private final Map<String, Activity> activities = new HashMap<>();
        private Activity current;

        @Implementation
        @SuppressWarnings("unchecked")
        protected Window startActivity(String id, Intent intent) {
            current = activities.get(id);
            if (current == null) {
                try {
                    Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                    ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
                    // attaching clears the activity's own mParent; the host's getParent() answers from the shadow's
                    shadowOf(controller.get()).setParent(ReflectionHelpers.getField(realManager, "mParent"));
                    current = controller.create().start().postCreate(null).resume().get();
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
                activities.put(id, current);
            }
            return current.getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current;
        }

        @Implementation
        protected Activity getActivity(String id) {
            return activities.get(id);
        }
    }
}
