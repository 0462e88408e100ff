/*
 * Builds a bottom-anchored action sheet that the constructor attaches, hidden, to the activity's
 * rootView FrameLayout over a dim full-screen backdrop. A vertical container holds a message
 * TextView at child index 0, followed by one Button per addAction call, and each button stores its
 * listener index as its tag. Callers add actions and then call show(). Tapping a button hides the
 * sheet and passes that index to the listener, and onBackPressed lets the host close the sheet
 * before its own back handling.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.common_lib.R;
import cn.cydevex.ui.MotionEventObserver;

public class SDActionSheet extends FrameLayout implements View.OnClickListener{

    /**
     * Vertical list at the bottom of the sheet: child 0 is the message view, and buttons follow in
     * the order they were added.
     */
    private LinearLayout vgActionContainer;
    private TextView message;
    public static enum ActionType{
        kDestructAction, kCancelAction, kOtherAction, kNone
    }

    public interface OnActionSelectedListener{
       public void onActionSelected(int index);
    }
    private OnActionSelectedListener listener;

    /**
     * Requires the activity's layout to contain a FrameLayout with id rootView. The sheet adds
     * itself there at full size so its backdrop covers the screen, and it stays GONE until show().
     */
    public SDActionSheet(Activity activity, OnActionSelectedListener listener, String strMessage){
        super(activity);
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT
                , LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        vgActionContainer = new LinearLayout(activity);
        addView(vgActionContainer, params);
        setVisibility(GONE);

        FrameLayout rootView = (FrameLayout) activity.findViewById(R.id.rootView);
        FrameLayout.LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT
                , LayoutParams.MATCH_PARENT);
        rootView.addView(this, params1);

        // Translucent black fills the area above the container, dimming the activity behind it.
        setBackgroundColor(0xb0000000);

        this.listener = listener;
        vgActionContainer.setBackgroundResource(R.drawable.btn_style_alert_dialog_background);
        int padding = getResources().getDimensionPixelSize(R.dimen.action_sheet_vg_container_padding_left_right);
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.action_sheet_vg_container_padding_top);
        int paddingBottom = getResources().getDimensionPixelSize(R.dimen.action_sheet_vg_container_padding_bottom);
        vgActionContainer.setPadding(padding,paddingTop,padding,paddingBottom);
        vgActionContainer.setOrientation(LinearLayout.VERTICAL);

        //添加消息
        message = new TextView(activity);
        message.setTextColor(0xffffffff);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.action_sheet_message_text_size));

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                ,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Reuses the top padding as the gap between the message and the first button.
        lparams.bottomMargin = paddingTop;
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        vgActionContainer.addView(message, lparams);
        // A null message hides the view but keeps it at index 0, so the offset used by
        // removeAllAction still holds.
        if(strMessage != null){
            message.setText(strMessage);
        } else{
            message.setVisibility(GONE);
        }
    }

    /**
     * Creates no container or message; only the public constructor sets up the sheet.
     */
    private SDActionSheet(Context context){
        super(context);
    }

    /**
     * Only sets the text: if the constructor hid the message for null, it stays GONE.
     */
    public void updateMessage(String strMessage){
        message.setText(strMessage);
    }

    /**
     * Removes every view after index 0 and keeps the message; with no buttons the count is 0 and
     * nothing is removed. Resetting lastType makes the next added button start with no top margin.
     */
    public void removeAllAction(){
        vgActionContainer.removeViews(1, vgActionContainer.getChildCount() - 1);
        lastType = ActionType.kNone;
    }

    /**
     * Returns true only when the sheet was visible and has now been hidden, so the caller can skip
     * its default back handling.
     */
    public boolean onBackPressed(){
        boolean ret = false;
        if(isShowing()){
            dismiss();
            ret = true;
        }
        return ret;
    }

    public boolean isShowing(){
        return getVisibility() ==  VISIBLE;
    }

    public void show(){
        setVisibility(VISIBLE);
    }

    public void dismiss(){
        setVisibility(GONE);
    }

    /**
     * Consumes every touch that reaches the sheet or its backdrop, so views underneath get none
     * while it shows; tapping the backdrop does not dismiss it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Type of the most recently added button, used to pick the spacing above the next one.
     */
    private ActionType lastType = ActionType.kNone;
    public void addAction(String func, int listenerIndex, ActionType type){
        Button bn = new Button(getContext());
        bn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.action_sheet_bn_text_size));
        bn.setText(func);
        bn.setTextColor(0xffffffff);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                ,getResources().getDimensionPixelSize(R.dimen.action_sheet_bn_height));
        // Example: adding Other, Other, Cancel gives top margins of 0, the same-type margin, then
        // the different-type margin. Passing kNone stores kNone, so the following button again
        // gets no margin.
        if(lastType != ActionType.kNone) {
            if(type == lastType) {
                params.topMargin = getResources().getDimensionPixelSize(R.dimen.action_sheet_same_type_margin);
            } else{
                params.topMargin = getResources().getDimensionPixelSize(R.dimen.action_sheet_different_type_margin);
            }
        }
        lastType = type;

        switch (type){
            case kCancelAction:
                bn.setBackgroundResource(R.drawable.btn_style_alert_dialog_cancel_selector);
                break;
            case kDestructAction:
                bn.setBackgroundResource(R.drawable.btn_style_alert_dialog_special_selector);
                break;
            case kOtherAction:
                bn.setBackgroundResource(R.drawable.btn_style_alert_dialog_button_selector);
                // Only this type switches the text to black; kNone falls to default and keeps the
                // Button's own background.
                bn.setTextColor(0xff000000);
                break;
            default:
                break;
        }

        vgActionContainer.addView(bn, params);
        bn.setOnClickListener(this);
        // The tag carries the index back to onClick, which unboxes it as an Integer.
        bn.setTag(listenerIndex);

        new MotionEventObserver(bn);
    }

    @Override
    public void onClick(View v) {
        // Hides the sheet before notifying, so the listener sees it already dismissed and may show
        // it again.
        dismiss();
        listener.onActionSelected((Integer)v.getTag());
    }
}
