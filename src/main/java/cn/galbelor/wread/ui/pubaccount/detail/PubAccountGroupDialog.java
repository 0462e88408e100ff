/*
 * Shows a sheet over the current activity where the user picks which subscribe groups a public
 * account belongs to. show() removes any dialog held in the static field, then adds a new one as a
 * full-screen child of the activity's root view. The constructor inflates the layout, moves the
 * sheet down by positionY, adds one row per group with the groups that already hold the account
 * pre-checked, and applies the day or night skin. Tapping a row toggles its id in
 * mSelectedGroupIds. Confirm hands that list to the group manager behind a progress HUD,
 * cancel-subscribe posts an EventBus message, and a touch outside the sheet closes it.
 */
package cn.galbelor.wread.ui.pubaccount.detail;

import android.app.Activity;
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

import cn.cydevex.CommonListener;
import cn.cydevex.ui.UiUtil;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroup;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroupManager;
import cn.galbelor.wread.background.utils.MessageEvent;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 公众账号分组对话框
 */
public class PubAccountGroupDialog extends FrameLayout implements View.OnClickListener {

    /**
     * The two fixed buttons. They carry no Long tag, so the check-icon pass skips them and onClick
     * matches them by reference before it tests tags.
     */
    private TextView tvCancelSubscribe, tvConfirm;
    private View divider1, divider2;
    private View layoutRoot;
    private ViewGroup vgGroup;
    private View vgSheetContainer;

    /**
     * Every TextView that setSkinMode styles: the two buttons plus one row per group, all
     * collected during initViews.
     */
    private HashSet<TextView> textViews = new HashSet<TextView>() ;


    /**
     * Ids of the checked groups. It is seeded from the groups that already contain the account,
     * toggled by row taps and passed whole to the manager on confirm.
     */
    private final ArrayList<Long> mSelectedGroupIds = new ArrayList<Long>();

    /**
     * At most one dialog is tracked at a time. show replaces it and removeFromRootView sets it
     * back to null, so onBackPressed only reports an open dialog.
     */
    private static PubAccountGroupDialog sDialog;
    private Activity mActivity;
    private PubAccountBaseInfo mPubAccount;

    public PubAccountGroupDialog(Activity context, PubAccountBaseInfo pubAccount, int positionY) {
        super(context);
        mActivity = context;
        mPubAccount = pubAccount;
        initViews(positionY);
    }

    /**
     * The dialog is built on the activity returned by UiUtil.getRootActivity, so it is added to
     * and removed from that activity's root view.
     */
    public static void show(Activity activity, PubAccountBaseInfo pubAccount, int positionY)
    {
        if (sDialog != null)
        {
            sDialog.removeFromRootView();
        }
        sDialog = new PubAccountGroupDialog(UiUtil.getRootActivity(activity), pubAccount, positionY);
        sDialog.addToRootView();
    }

    /**
     * Returns true only if a dialog was open and has now been removed, so the caller can consume
     * the back press. It returns false when nothing is showing.
     */
    public static boolean onBackPressed()
    {
        boolean successed = false;
        if (sDialog != null)
        {
            sDialog.removeFromRootView();
            successed = true;
        }

        return successed;
    }

    private void initViews(int positionY) {
        LayoutInflater li = LayoutInflater.from(mActivity);
        // Inflating with this as the parent attaches the layout directly as this FrameLayout's
        // children.
        View view = li.inflate(R.layout.view_pubaccount_group_dlg, this);

        layoutRoot = view.findViewById(R.id.layoutRoot);
        // The cast needs layoutRoot's parent to be a FrameLayout. With positionY = 300 the sheet's
        // top edge sits 300 px below the top of this full-screen view.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutRoot.getLayoutParams();
        params.topMargin = positionY;
        layoutRoot.setLayoutParams(params);

        vgSheetContainer = view.findViewById(R.id.vgSheetContainer);
        divider1 = view.findViewById(R.id.divider1);
        divider2 = view.findViewById(R.id.divider2);


        vgGroup = (ViewGroup) view.findViewById(R.id.vgGroup);
        tvCancelSubscribe = (TextView) view.findViewById(R.id.tvCancelSubscribe);
        tvConfirm = (TextView) view.findViewById(R.id.tvConfirm);



        // The buttons are added before the rows so the skin loop styles them as well.
        textViews.add(tvCancelSubscribe);
        textViews.add(tvConfirm);

        tvCancelSubscribe.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);

        // The rows must exist before setSkinMode, which walks textViews and ends by drawing the
        // check icons from mSelectedGroupIds.
        initViewSubscribeGroups();

        setSkinMode();
    }

    private void initViewSubscribeGroups()
    {
        Resources res = getResources();
        int padding15 = res.getDimensionPixelSize(R.dimen.divide_space_15);
        // paddingH is used as each row's fixed height.
        int paddingH = res.getDimensionPixelSize(R.dimen.divide_item_height_48);
        int drawablePadding = res.getDimensionPixelSize(R.dimen.divide_space_10);

        SubscribeGroupManager manager = AppInstances.getSubscribeGroupManager();
        // Rows follow the manager's index order, so the list matches the manager's group order.
        for (int i = 0; i < manager.itemCount(); ++i)
        {
            SubscribeGroup group = manager.itemAt(i);
            // Groups that already contain this account start out checked.
            if (group.hasPubAccountWithId(mPubAccount._id))
            {
                mSelectedGroupIds.add(group.getId());
            }

            TextView textView = new TextView(mActivity);
            textView.setText(group.getName());
            // The group id stored as the tag identifies the row both for click toggling and for
            // choosing its check icon.
            textView.setTag(group.getId());
            textView.setOnClickListener(this);
            // setTextSize with a plain number is in sp.
            textView.setTextSize(17);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(padding15, 0, padding15, 0);
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setCompoundDrawablePadding(drawablePadding);

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingH);
            textView.setLayoutParams(params);

            vgGroup.addView(textView);

            textViews.add(textView);
        }

    }

    /**
     * Picks backgrounds, divider colors and text colors by the current skin, then sets the sheet
     * padding and refreshes the check icons.
     */
    private void setSkinMode() {
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode())
        {
            layoutRoot.setBackgroundResource(R.drawable.sheet_bg);

            divider1.setBackgroundResource(R.color.divide_line_day);
            divider2.setBackgroundResource(R.color.divide_line_day);

            for (TextView textView : textViews)
            {
                textView.setBackgroundResource(R.drawable.item_sheet_selector);
                textView.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            }
        }
        else
        {
            layoutRoot.setBackgroundResource(R.drawable.sheet_bg_night);

            divider1.setBackgroundResource(R.color.text_color_gray_50);
            divider2.setBackgroundResource(R.color.text_color_gray_50);

            for (TextView textView : textViews)
            {
                textView.setBackgroundResource(R.drawable.item_sheet_selector_night);
                textView.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            }
        }

        // 设置父View的paddings
        int horizontal = AndroidPlatformUtil.dpToPx(4, mActivity);
        int paddingTop = AndroidPlatformUtil.dpToPx(3, mActivity);
        int paddingBottom = AndroidPlatformUtil.dpToPx(5, mActivity);
        layoutRoot.setPadding(horizontal, paddingTop, horizontal, paddingBottom);

        // The check icons also have day and night variants, so they are redrawn whenever the skin
        // is applied.
        updateViewSelectState();
    }

    /**
     * Puts a checked or unchecked icon in the right-hand compound-drawable slot of each group row,
     * choosing by membership in mSelectedGroupIds and by skin.
     */
    private void updateViewSelectState()
    {
        boolean isDayMode = AppInstances.getAppAttriManager().currentSkinIsDayMode();
        for (TextView textView : textViews)
        {
            // The buttons have no Long tag and are skipped here.
            if (!(textView.getTag() instanceof Long))
            {
                continue;
            }

            Long groupId = (Long) textView.getTag();
            if (mSelectedGroupIds.contains(groupId))
            {
                if (isDayMode)
                {
                    textView.setCompoundDrawablesWithIntrinsicBounds(
                            0 ,0 , R.drawable.icon_checked, 0);
                }
                else
                {
                    textView.setCompoundDrawablesWithIntrinsicBounds(
                            0 ,0 , R.drawable.icon_checked_night, 0);
                }
            }
            else
            {
                if (isDayMode)
                {
                    textView.setCompoundDrawablesWithIntrinsicBounds(
                            0 ,0 , R.drawable.icon_unchecked, 0);
                }
                else
                {
                    textView.setCompoundDrawablesWithIntrinsicBounds(
                            0 ,0 , R.drawable.icon_unchecked_night, 0);
                }
            }
        }
    }


    /**
     * MATCH_PARENT on both axes makes this view cover the whole root, so taps outside the sheet
     * still reach onTouchEvent.
     */
    private void addToRootView()
    {
        ViewGroup rootView = UiUtil.getRootView(mActivity);
        FrameLayout.LayoutParams lpMore = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(lpMore);
        rootView.addView(this);
    }

    private void removeFromRootView() {
        ViewGroup rootView = UiUtil.getRootView(mActivity);
        rootView.removeView(this);
        // Clearing the static field is what makes a later onBackPressed return false.
        sDialog = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On a finger-down, the screen coordinates are compared with the sheet's visible rect, and
        // a press outside it closes the dialog and consumes the event. Every other event returns
        // false and is not consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            Rect sheetRect = new Rect();
            vgSheetContainer.getGlobalVisibleRect(sheetRect);
            if (!sheetRect.contains(x, y)) {
                removeFromRootView();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Cancel-subscribe closes the dialog first, then posts a message carrying the activity for
        // whatever subscriber handles the unsubscribe.
        if (tvCancelSubscribe == v)
        {
            removeFromRootView();
            MessageEvent messageEvent = new MessageEvent(MessageEvent.MessageEventType.kActivityPubAccountDetailClickCancelSubscribe);
            messageEvent.setData(mActivity);
            EventBus.getDefault().post(messageEvent);
        }
        else if (tvConfirm == v)
        {
            // The dialog is removed before the save starts. The HUD is dismissed in onFinish
            // whether the save succeeded or failed, and the tips text is shown only on failure.
            removeFromRootView();
            SDProgressHUD.showProgressHUB(mActivity, true);

            SubscribeGroupManager manager = AppInstances.getSubscribeGroupManager();
            manager.setPubAccountGroups(mPubAccount, mSelectedGroupIds, new CommonListener() {
                @Override
                public void onFinish(boolean res, String tips) {
                    SDProgressHUD.dismiss(mActivity);
                    if (!res)
                    {
                        ToastUtil.showLENGTH_SHORT(tips);
                    }
                }
            });

        }
        else if (v.getTag() instanceof Long)
        {
            // Because groupId is a Long, remove picks the remove(Object) overload, not remove(int
            // index).
            Long groupId = (Long) v.getTag();
            // This toggles the id: remove returns false when the id was absent, so it is added
            // instead. For example, [3, 7] with 7 tapped becomes [3], and then with 5 tapped
            // becomes [3, 5].
            if (!mSelectedGroupIds.remove(groupId))
            {
                mSelectedGroupIds.add(groupId);
            }

            updateViewSelectState();
        }
    }
}
