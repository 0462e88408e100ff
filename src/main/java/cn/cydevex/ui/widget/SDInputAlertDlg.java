/*
 * Shows a full-screen input dialog over the activity view whose id is rootView, with a title, a
 * text field and confirm and cancel buttons that all report to one listener. The static methods
 * resolve the activity through UiUtil.getRootActivity and find the dialog by its fixed view id.
 * Because showDlg dismisses any dialog already found there before creating a new one, at most one
 * is reachable per root. Visibility also marks whether the view is attached: show adds the view
 * only while it is GONE, and dismiss removes it only while it is VISIBLE.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.common_lib.R;
import cn.cydevex.ui.UiUtil;

/**
 * 输入框弹窗组件
 */
public class SDInputAlertDlg extends FrameLayout implements View.OnClickListener {

    /**
     * Receives true when the confirm button is pressed, and false for the cancel button, a back
     * press or a tap outside the dialog frame.
     */
    public interface SDAlertDlgClickListener {
        /**
         * input dialog被点击时的回调
         */
        void onAlertDlgClicked(boolean confirmed);
    }

    /**
     * 根界面
     */
    private ViewGroup rootView;
    /**
     * 对话框框框
     */
    private View alertDlgFrame;
    /**
     * 标题
     */
    private TextView title;

    /**
     * 输入框
     */
    private EditText etInput;

    /**
     * input dialog被点击时的回调
     */
    private SDAlertDlgClickListener l;

    /**
     * 是否可被点击取消
     */
    private boolean cancelAble = true;

    /**
     * A viewId of zero or less selects the default layout. Any custom layout must still contain
     * the alertDlgFrame, title, etInput, bnConfirm and bnCancel ids, because they are looked up
     * and used without checks.
     */
    public SDInputAlertDlg(int viewId, String titleStr, Activity activity, SDAlertDlgClickListener l) {
        super(activity);
        LayoutInflater li = LayoutInflater.from(activity);
        li.inflate(viewId <= 0 ? R.layout.view_input_alert_dlg : viewId, this);
        setId(R.id.view_input_alert_dlg);

        // Starts hidden and detached so that the first show call passes its GONE check and
        // attaches the view.
        setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        // show and dismiss add to and remove from this container, so the activity layout needs a
        // view with id rootView.
        rootView = getRootView(activity);
        alertDlgFrame = findViewById(R.id.alertDlgFrame);
        title = (TextView) findViewById(R.id.title);
        etInput = (EditText) findViewById(R.id.etInput);

        findViewById(R.id.bnConfirm).setOnClickListener(this);
        findViewById(R.id.bnCancel).setOnClickListener(this);

        this.l = l;

        title.setText(titleStr);
    }

    public static SDInputAlertDlg showDlg(String titleStr, Activity activity, SDAlertDlgClickListener l) {
        return showDlg(0, titleStr, activity, l);
    }

    public static SDInputAlertDlg showDlg(int viewId, String titleStr, Activity activity, SDAlertDlgClickListener l) {
        activity = UiUtil.getRootActivity(activity);
        SDInputAlertDlg dlg = getDlgView(activity);
        if (dlg != null) {
            // 已有弹窗时先关闭，再显示新的
            dlg.dismiss();
        }

        dlg = new SDInputAlertDlg(viewId, titleStr, activity, l);
        dlg.show();

        return dlg;
    }

    /**
     * 设置确认按钮文字
     *
     * @param tip
     */
    public void setConfirmTip(String tip) {
        TextView tvConfirm = (TextView) findViewById(R.id.bnConfirm);
        tvConfirm.setText(tip);
    }

    /**
     * 设置取消按钮文字
     *
     * @param tip
     */
    public void setCancelTip(String tip) {
        TextView tvCancel = (TextView) findViewById(R.id.bnCancel);
        tvCancel.setText(tip);
    }

    /**
     * 处理返回事件
     *
     * @param activity
     * @return true，表示没有传递事件，false表示传递事件，activity应该处理
     */
    public static boolean onBackPressed(Activity activity) {
        // Consumes the back press whenever a visible dialog exists, even a non-cancelable one.
        // Only a cancelable dialog is dismissed and reported as not confirmed.
        SDInputAlertDlg dlg = getDlgView(UiUtil.getRootActivity(activity));
        boolean result = false;
        if (dlg != null && dlg.isShowing()) {
            if (dlg.cancelAble) {
                dlg.dismiss();
                if (dlg.l != null) {
                    dlg.l.onAlertDlgClicked(false);
                }
            }
            result = true;
        }

        return result;
    }

    /**
     * 是否已经显示
     *
     * @return
     */
    public static boolean isShowing(Activity activity) {
        SDInputAlertDlg dlg = getDlgView(UiUtil.getRootActivity(activity));
        return (dlg != null && dlg.isShowing());
    }

    public static SDInputAlertDlg getDlgView(Activity activity) {
        View rootView = getRootView(activity);
        return (rootView == null ? null : (SDInputAlertDlg) rootView.findViewById(R.id.view_input_alert_dlg));
    }

    private static ViewGroup getRootView(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.rootView);
    }

    public boolean isShowing() {
        return (getVisibility() == View.VISIBLE);
    }

    public void show() {
        if (View.GONE == getVisibility()) {
            setVisibility(View.VISIBLE);
            rootView.addView(this);
        }
    }

    public void dismiss() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            rootView.removeView(this);
        }
    }

    /**
     * Always returns true, so touches on the full-screen overlay never reach the views beneath it.
     * An ACTION_DOWN whose raw point lies outside the frame's global visible rectangle dismisses a
     * cancelable dialog and reports false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 如果可以点击取消，那么当点击不在框框上的时候，消失
        if (cancelAble && event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect rect = new Rect();
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            alertDlgFrame.getGlobalVisibleRect(rect);
            if (!rect.contains(x, y)) {
                dismiss();
                if (l != null) {
                    l.onAlertDlgClicked(false);
                }
            }
        }
        return true;
    }

    /**
     * 获得输入框的文字
     *
     * @return
     */
    public String getInputText() {
        // Leading and trailing whitespace is removed, so an input of "  abc " yields "abc" and
        // blank input yields an empty string.
        return etInput.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        // Reports confirmed only for the bnConfirm id and treats every other click as cancel. This
        // method does not dismiss the dialog itself.
        if (l != null) {
            l.onAlertDlgClicked(v.getId() == R.id.bnConfirm);
        }
    }
}
