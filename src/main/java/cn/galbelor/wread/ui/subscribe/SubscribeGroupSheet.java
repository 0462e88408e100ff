/*
 * Shows a full-screen overlay on the activity's root view that lists subscription groups and
 * offers a manage-groups entry. The list starts with a built-in "all" row of id 0, followed by one
 * row per group from the group manager. One sheet is tracked in a static field: show removes any
 * earlier sheet before adding a new one, and the sheet closes on onBackPressed, on any row click,
 * or on a press outside the sheet container. Clicking a group row passes that row's id to the
 * manager's selectGroup and reports an analytics event, while the manage row opens the group
 * management screen.
 */
package cn.galbelor.wread.ui.subscribe;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.ui.UiUtil;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroup;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroupManager;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.subscribe.group.GroupManageActivity;

import java.util.ArrayList;

public class SubscribeGroupSheet extends FrameLayout implements View.OnClickListener {

    private View layoutRoot;
    private Activity mActivity;
    private View vgSheetContainer;
    private ViewGroup vgGroup;
    private View divider;
    private TextView tvManageGroup;
    /**
     * Holds the manage entry and every group row, so setSkinMode can recolor them all in one pass.
     */
    private ArrayList<TextView> textViews = new ArrayList<>();

    public SubscribeGroupSheet(Activity activity) {
        super(activity);
        mActivity = activity;
        initViews();
    }

    /**
     * The sheet currently attached through show, or null. It is cleared by removeFromRootView and
     * by onDetachedFromWindow, so onBackPressed returns true only while a sheet is present.
     */
    private static SubscribeGroupSheet sSheet;
    public static void show(Activity activity) {
        // Removing the earlier sheet first keeps at most one sheet in the root view when show is
        // called repeatedly.
        if ( sSheet != null ) sSheet.removeFromRootView();

        // The root activity returned by UiUtil is kept as mActivity, and later both attaching and
        // removing the sheet look up the root view through it.
        sSheet = new SubscribeGroupSheet(UiUtil.getRootActivity(activity));
        sSheet.addToRootView();
    }

    /**
     * Lets an activity's back handling close an open sheet. It returns true after removing the
     * sheet, so the caller can skip its default back action, and returns false when no sheet is
     * shown.
     */
    public static boolean onBackPressed(){
        boolean res = false;
        if ( sSheet != null ) {
            sSheet.removeFromRootView();
            res = true;
        }
        return res;
    }

    private void initViews(){
        // Inflating with this as parent makes the layout's views children of the sheet, so the
        // findViewById calls below search them.
        LayoutInflater.from(mActivity).inflate(R.layout.view_subscribe_group_sheet,this);

        layoutRoot = findViewById(R.id.layoutRoot);
        vgSheetContainer = findViewById(R.id.vgSheetContainer);
        divider = findViewById(R.id.divider);
        vgGroup = (ViewGroup) findViewById(R.id.vgGroup);
        tvManageGroup = (TextView) findViewById(R.id.tvManageGroup);
        tvManageGroup.setOnClickListener(this);
        textViews.add(tvManageGroup);

        // Group rows must exist before setSkinMode runs, because setSkinMode only colors TextViews
        // already in textViews.
        initViewSubscribeGroups();

        setSkinMode();
    }

    /**
     * Pairs a group id with its display name. Id 0 is used for the built-in "all" row.
     */
    private static class GroupInfo{
        public long groupId;
        public String groupName;

        public GroupInfo(long gid,String groupName){
            groupId = gid;
            this.groupName = groupName;
        }
    }

    private void initViewSubscribeGroups() {
        // 设置分组信息
        ArrayList<GroupInfo> subscribeGroups = new ArrayList<>();
        // The "all" row carries id 0, and a click on it passes 0 to selectGroup just like any
        // other id.
        subscribeGroups.add(new GroupInfo(0L, "全部"));
        SubscribeGroupManager subscribeGroupManager = AppInstances.getSubscribeGroupManager();
        for (int i = 0; i < subscribeGroupManager.itemCount(); ++i) {
            SubscribeGroup group = subscribeGroupManager.itemAt(i);
            subscribeGroups.add(new GroupInfo(group.getId(), group.getName()));
        }

        // 更新分组信息
        Resources res = getResources();
        int sidePadding = res.getDimensionPixelSize(R.dimen.divide_space_15);
        int topBottomPadding = AndroidPlatformUtil.dpToPx(6F, mActivity);
        int itemTextHeight = AndroidPlatformUtil.dpToPx(42F, mActivity);

        int i = 0;
        for (GroupInfo group : subscribeGroups) {
            TextView textView = new TextView(mActivity);
            textView.setText(group.groupName);
            textView.setTag(group.groupId);
            textView.setOnClickListener(this);
            textView.setTextSize(17F);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);

            int topPadding = 0;
            int bottomPadding = 0;
            // Only the first row gets the 6dp extra top padding, and only the last row gets the
            // 6dp extra bottom padding. With three rows, i=1 gets top, i=3 gets bottom, and row 2
            // gets neither. With a single row, that row gets both.
            ++i;
            if (i == 1) {
                topPadding = topBottomPadding;
            }
            if (i == subscribeGroups.size()) {
                bottomPadding = topBottomPadding;
            }
            textView.setPadding(sidePadding, topPadding, sidePadding, bottomPadding);

            // Row height grows by the extra padding so every row keeps the same 42dp text area;
            // for example, the first row is 42dp + 6dp tall.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    itemTextHeight + topPadding + bottomPadding);
            textView.setLayoutParams(lp);
            vgGroup.addView(textView);
            textViews.add(textView);

            // The row matching the manager's selected id is marked selected, so the selector color
            // list draws it differently. When no id matches, no row is marked.
            if (subscribeGroupManager.getSelectedGroupId() == group.groupId) {
                textView.setSelected(true);
            }
        }
    }

    private void setSkinMode() {
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
        	ColorStateList colorsDay = getResources().getColorStateList(R.color.tv_group_sheet_selector);
        	layoutRoot.setBackgroundResource(R.drawable.sheet_bg);
        	divider.setBackgroundResource(R.color.divide_line_day);
        	
        	for ( TextView tv : textViews ) {
        		tv.setTextColor(colorsDay);
        	}
        } else {
        	ColorStateList colorsNight = getResources().getColorStateList(R.color.tv_group_sheet_selector_night);
        	layoutRoot.setBackgroundResource(R.drawable.sheet_bg_night);
        	divider.setBackgroundResource(R.color.text_color_gray_50);
        	
        	for ( TextView tv : textViews ) {
        		tv.setTextColor(colorsNight);
        	}
        }

    	// The same 4dp side, 3dp top and 5dp bottom padding applies in both skins. It is set after
    	// setBackgroundResource, because setting a background can replace padding with the
    	// drawable's own padding.
    	int w = AndroidPlatformUtil.dpToPx(4F, mActivity);
    	int t = AndroidPlatformUtil.dpToPx(3F, mActivity);
    	int b = AndroidPlatformUtil.dpToPx(5F, mActivity);
    	layoutRoot.setPadding( w, t, w, b );
    }

    private void addToRootView(){
		ViewGroup rootView = UiUtil.getRootView(mActivity);
		// Filling the whole root view lets the sheet receive presses outside the container, which
		// onTouchEvent uses to close it.
		FrameLayout.LayoutParams flp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(flp);
		rootView.addView(this);
	}
	
	/**
	 * Clearing sSheet here means show and onBackPressed treat the sheet as gone right away.
	 */
	private void removeFromRootView() {
		ViewGroup rootView = UiUtil.getRootView(mActivity);
		rootView.removeView(this);
		sSheet = null;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Covers detachment that does not go through removeFromRootView. The identity check keeps
		// a newer sheet registered.
		if (sSheet == this) {
			sSheet = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = false;
		// Only a press-down is handled. If its raw coordinates fall outside the container's global
		// visible rectangle, the sheet closes and consumes the event; every other event returns
		// false.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();
			Rect frame = new Rect();
	        vgSheetContainer.getGlobalVisibleRect(frame);
	        
			if (!frame.contains(x,y)) {
				removeFromRootView();
				res = true;
			}
		}
		return res;
	}
	
    @Override
    public void onClick(View v) {
        // Every click closes the sheet first, whichever row was tapped.
        removeFromRootView();

		if ( tvManageGroup == v ) {
			// 管理分组
			GroupManageActivity.open( mActivity );
			UMAnalyticsHelper.reportEvent(mActivity, "group", "管理分组点击事件");
		} else if (v.getTag() instanceof Long) {
            // 选择分组
            long gid = (Long) v.getTag();
            AppInstances.getSubscribeGroupManager().selectGroup(gid);

            // The selection is read back to choose which analytics event to send. When
            // getSelectedGroup returns null, no event is sent.
            SubscribeGroup subscribeGroup = AppInstances.getSubscribeGroupManager().getSelectedGroup();
            if (subscribeGroup != null) {
                if (subscribeGroup.isFocus()) {
                    UMAnalyticsHelper.reportEvent(mActivity, "group", "分组控件_特别关注 点击事件");
                } else {
                    UMAnalyticsHelper.reportEvent(mActivity, "group", "分组控件_分组点击事件（除 全部 和 特别关注外的其他分组都算）");
                }
            }
        }
    }
}
