/*
 * An action-sheet overlay built as a FrameLayout. The constructor inflates the layout, attaches
 * the sheet hidden over the whole rootView of the topmost activity, and sets the title. Callers
 * add rows with addEditItem, each row carrying an int tag, and then call show(). Tapping a row
 * hides the sheet and passes its tag to OnEditItemSelectedListener; any other touch on the sheet,
 * or onBackPressed(), only hides it. Visibility is the only open or closed state.
 */
package cn.galbelor.wread.ui.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppController;

public class SDEditSheet extends FrameLayout implements View.OnClickListener {
    /**
     * Receives the tag that was given to addEditItem for the tapped row, not the row's position.
     */
    public static interface OnEditItemSelectedListener {
        void onEditItemSelected(int index);
    }


    private LinearLayout vgActionContainer;
    private TextView tvTitle;
    private Activity _activity;
    private String _title;

    private static final int kAniDuration = 300;

    private OnEditItemSelectedListener _listener;

    /**
     * The topmost activity must contain a FrameLayout with id rootView, because the constructor
     * adds the sheet there right away.
     */
    public SDEditSheet(Activity activity, OnEditItemSelectedListener l, String title) {
        super(activity);
        _activity = activity;
        _title = title;
        _listener = l;

        LayoutInflater.from(activity).inflate(R.layout.dialog_sheet, this);
        getViews();
        // Runs after getViews and before initViews. The sheet starts hidden and stays attached, so
        // show() and dismiss() only toggle its visibility.
        addThisToRootView();
        initViews();
    }

    private void getViews() {
        vgActionContainer = (LinearLayout) findViewById(R.id.vgActionContainer);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
    }

    private void addThisToRootView() {
        FrameLayout rootView = (FrameLayout)getRootActivity(_activity).findViewById(R.id.rootView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        setVisibility(GONE);
        rootView.addView(this);
    }

    /**
     * Follows getParent() up to the activity that has no parent. A standalone activity returns
     * itself, and an embedded child returns its outermost host, whose rootView then holds the
     * sheet.
     */
    private static Activity getRootActivity(Activity activity) {
        Activity child = activity;
        Activity parent = child.getParent();
        while (parent != null) {
            child = parent;
            parent = child.getParent();
        }

        return child;
    }

    private void initViews() {
        tvTitle.setText(_title);
    }

    /**
     * Returns true only when the sheet was open and has now been closed, so the caller can skip
     * its own back handling.
     */
    public boolean onBackPressed() {
        boolean bDismiss = false;
        if (isShowing())
        {
            dismiss();
            bDismiss = true;
        }

        return bDismiss;
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        setVisibility(GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();
        return true;
    }

    /**
     * Returns the container's child count minus one; four children give 3.
     */
    public int itemCount() {
        // hard coding
        return vgActionContainer.getChildCount() - 1;
    }

    /**
     * Inflated with the Context from AppController.instance() rather than the activity. lastOne
     * hides the row's divider. The tag is set on the clickable linearItem, which is the view that
     * onClick later reads.
     */
    public void addEditItem(String msgName, int tag, boolean lastOne) {
        View view = LayoutInflater.from(AppController.instance()).inflate(R.layout.view_textview_sheet, null);
        TextView textView = (TextView) view.findViewById(R.id.tvItem);
        View divider = view.findViewById(R.id.dividerLine);
        if (lastOne)
            divider.setVisibility(GONE);
        textView.setText(msgName);

        LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linearItem);
        linearLayout.setOnClickListener(this);
        linearLayout.setTag(tag);

        vgActionContainer.addView(view);
    }

    /**
     * Same as the other overload, plus an optional left icon; a leftResId of 0 leaves the icon
     * view as the layout defines it.
     */
    public void addEditItem(String msgName, int leftResId, int tag, boolean lastOne) {
        View view = LayoutInflater.from(AppController.instance()).inflate(R.layout.view_textview_sheet, null);

        TextView textView = (TextView) view.findViewById(R.id.tvItem);
        LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linearItem);
        View divider = view.findViewById(R.id.dividerLine);
        if (lastOne)
            divider.setVisibility(GONE);
        textView.setText(msgName);
        linearLayout.setOnClickListener(this);
        linearLayout.setTag(tag);

        if (leftResId != 0) {
            ImageView imageView = (ImageView)view.findViewById(R.id.ivIcon);
            imageView.setVisibility(VISIBLE);
            imageView.setImageResource(leftResId);
        }

        vgActionContainer.addView(view);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        int tag = (Integer)v.getTag();
        _listener.onEditItemSelected(tag);
    }
}
