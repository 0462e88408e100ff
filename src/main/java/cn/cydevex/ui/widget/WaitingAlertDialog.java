/*
 * Shows a modal dialog with a message beside an image that spins without end. The constructor
 * builds the rotation animation, the inflated view and the AlertDialog once, and every later call
 * reuses them. Each show variant sets the message, restarts the spin and shows the dialog.
 * Variants that take a listener pass a user cancel to it, and the others clear any earlier
 * listener. dismiss stops the spin, and clear nulls the dialog and views, so show must not be
 * called after clear.
 */
package cn.cydevex.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.common_lib.R;

/**
 * 等待（转圈）对话框
 */
public class WaitingAlertDialog {
    /**
     * Called from the dialog's cancel callback, so it fires when the user cancels, such as with
     * the back key, and not on a plain dismiss().
     */
    public interface OnTaskCancelListener {
        public void onTaskCancel();
    }

    private RotateAnimation animation;
    private AlertDialog dlg;
    private ImageView imgView;
    private TextView messageView;

    private OnTaskCancelListener listener;

    public WaitingAlertDialog(Context context) {
        createDlg(context);
    }

    public void show(String message) {
        // Resetting the listener stops a listener left over from an earlier show from firing when
        // this dialog is cancelled.
        listener = null;
        messageView.setText(message);
        imgView.startAnimation(animation);
        dlg.show();
    }

    public void show(int resId) {
        listener = null;
        messageView.setText(resId);
        imgView.startAnimation(animation);
        dlg.show();
    }

    public void show(String message, OnTaskCancelListener listener) {
        this.listener = listener;
        messageView.setText(message);
        imgView.startAnimation(animation);
        dlg.show();
    }

    public void show(int resId, OnTaskCancelListener listener) {
        this.listener = listener;
        messageView.setText(resId);
        imgView.startAnimation(animation);
        dlg.show();
    }

    private void createDlg(Context context) {
        // One full turn, 0 to 360 degrees, about the image's own centre (0.5 of its width and
        // height); with a linear 1000 ms cycle repeated forever, it spins once per second at
        // constant speed.
        animation = new RotateAnimation(
            0,
            360,
            RotateAnimation.RELATIVE_TO_SELF,
            0.5f,
            RotateAnimation.RELATIVE_TO_SELF,
            0.5f
        );
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(1000);
        animation.setFillAfter(true);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Cancelable, so the back key cancels the dialog and triggers the OnCancelListener set
        // below.
        builder.setCancelable(true);

        LayoutInflater li =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.dlg_taskwaiting, null, true);
        messageView = (TextView) v.findViewById(R.id.waitingDlgMessage);
        imgView = (ImageView) v.findViewById(R.id.waitingImg);

        builder.setView(v);
        dlg = builder.create();

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onTaskCancel();
                }
            }
        });
    }

    public void dismiss() {
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
            // The spin is only cleared when the dialog was actually showing; calling dismiss on a
            // hidden dialog changes nothing.
            imgView.clearAnimation();
        }
    }

    public boolean isShowing() {
        return (dlg != null && dlg.isShowing());
    }

    public void clear() {
        if (dlg != null) {
            if (dlg.isShowing()){
                dlg.dismiss();
            }
            // Detaching the content view and nulling the fields below drops this object's hold on
            // the inflated layout.
            dlg.setView(null);
        }
        imgView = null;
        messageView = null;
        dlg = null;
    }
}
