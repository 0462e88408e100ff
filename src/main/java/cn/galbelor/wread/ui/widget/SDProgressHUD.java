/*
 * A full-screen progress overlay with a spinning image and optional message, driven through static
 * methods keyed by the activity UiUtil.getRootActivity returns. The overlay is found again by its
 * fixed view ID, so a second show reuses it and only updates the message. It starts its animation
 * when added and stops it before removal.
 */
package cn.galbelor.wread.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.ui.UiUtil;
import cn.galbelor.wread.R;

public class SDProgressHUD extends FrameLayout {
    public static SDProgressHUD showProgressHUB(Activity act) {
        return showProgressHUB(act, null, false);
    }

    public static SDProgressHUD showProgressHUB(Activity act, String message) {
        return showProgressHUB(act, message, false);
    }

    public static SDProgressHUD showProgressHUB(Activity act, boolean disableBg) {
        return showProgressHUB(act, null, disableBg);
    }

    /**
     * Lookup and insertion both use the activity returned by UiUtil.getRootActivity, so calls that
     * resolve to the same activity share one overlay.
     */
    private static SDProgressHUD showProgressHUB(Activity act, String message, boolean disableBg) {
        Activity rootAct = UiUtil.getRootActivity(act);
        SDProgressHUD hub = (SDProgressHUD) getActivityHubView(rootAct);
        if (hub != null) {
            hub.updateMessage(message);
        } else {
            // disableBg applies only when a new overlay is made; a reused one keeps its
            // background.
            hub = new SDProgressHUD(rootAct, disableBg);
            hub.updateMessage(message);
            ViewGroup containtView = UiUtil.getRootView(rootAct);
            FrameLayout.LayoutParams lp = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            // The ID is set before adding so getActivityHubView, isShowing and dismiss can find
            // this view later.
            hub.setId(R.id.view_progress_hub);
            containtView.addView(hub);
            hub.show();
        }

        return hub;
    }

    /**
     * Requires a view with ID rootView in the activity; the overlay is searched for inside it.
     */
    private static View getActivityHubView(Activity act) {
        View contentView = act.findViewById(R.id.rootView);
        return contentView.findViewById(R.id.view_progress_hub);
    }

    public static boolean isShowing(Activity act) {
        return getActivityHubView(UiUtil.getRootActivity(act)) != null;
    }

    /**
     * Stops the animation before removal; does nothing when no overlay is found.
     */
    public static void dismiss(Activity act) {
        Activity rootAct = UiUtil.getRootActivity(act);
        SDProgressHUD hub = (SDProgressHUD) getActivityHubView(rootAct);
        if (hub != null) {
            hub.dismiss();
            ViewGroup contentView = UiUtil.getRootView(rootAct);
            contentView.removeView(hub);
        }
    }

    public static void updateMessage(Activity act, String message) {
        SDProgressHUD hub = (SDProgressHUD) getActivityHubView(UiUtil.getRootActivity(act));
        if (hub != null) {
            hub.updateMessage(message);
        }
    }

    private ImageView imageProgress;
    private RotateAnimation animation;
    private TextView textMessage;

    private SDProgressHUD(Context context, boolean disableBg) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_sd_progress_hud, this, true);

        textMessage = (TextView) findViewById(R.id.textProgress);
        imageProgress = (ImageView) findViewById(R.id.imageProgress);
        // Resource 0 clears the background of the viewProgressHub view, leaving only the spinner
        // and text.
        if (disableBg) {
            View bg = findViewById(R.id.viewProgressHub);
            bg.setBackgroundResource(0);
        }

        buildAni();
    }

    private void buildAni() {
        // Rotates about the image center through one full turn every 1500 ms, at a steady rate and
        // without end until cleared.
        animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(1500);
        animation.setRepeatCount(Animation.INFINITE);
    }

    // swallows touches so the views below cannot be used while the progress is shown
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private void updateMessage(String message) {
        // Null or empty hides the text view so the spinner shows alone.
        if (TextUtils.isEmpty(message)) {
            textMessage.setVisibility(GONE);
        } else {
            textMessage.setVisibility(VISIBLE);
            textMessage.setText(message);
        }
    }

    private void show() {
        imageProgress.startAnimation(animation);
    }

    private void dismiss() {
        imageProgress.clearAnimation();
    }
}
