/*
 * Static view helpers: finding the outermost activity, finding the screen's overlay container, and
 * measuring children to fill their parent.
 */
package cn.cydevex.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.common_lib.R;

public class UiUtil {

    //标签页里的Activity向上找到最外层的Activity
    public static Activity getRootActivity(Activity activity) {
        // Follows getParent up the chain; an activity with no parent is returned as it is.
        while (activity.getParent() != null) {
            activity = activity.getParent();
        }
        return activity;
    }

    //界面的R.id.rootView容器，浮层都加在这里
    public static ViewGroup getRootView(Activity activity) {
        // Null when the layout has no view with that id.
        return (ViewGroup) activity.findViewById(R.id.rootView);
    }

    /**
     * Call after setMeasuredDimension: measures each child exactly at this view's measured size.
     */
    public static void measureChildViews(ViewGroup viewGroup) {
        int w = View.MeasureSpec.makeMeasureSpec(viewGroup.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(viewGroup.getMeasuredHeight(), View.MeasureSpec.EXACTLY);
        // E.g. a parent measured at 300x200 gives every child exactly 300x200, whatever its layout
        // params ask for.
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            viewGroup.getChildAt(i).measure(w, h);
        }
    }
}
