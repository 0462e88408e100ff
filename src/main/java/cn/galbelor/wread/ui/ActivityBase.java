/*
 * Base for the app's screens. onCreate applies the current skin theme, inflates the layout, then
 * runs the subclass hooks in a fixed order: initData, getViews, initViews, registerListeners, and
 * finally the skin colours. The activity stays registered with AppAttriManager until onDestroy, so
 * later skin changes repaint the root background and call changeViewsSkinModeTo. It also infers
 * the soft-keyboard state from layout size, lets open sheets and dialogs take Back first, reports
 * resume and pause to the Umeng analytics agent, and forwards activity results to the social share
 * manager.
 */
package cn.galbelor.wread.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import cn.cydevex.ui.Clearable;
import cn.cydevex.ui.UiUtil;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.SDInputAlertDlg;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.ui.widget.NavigationBar;

import com.umeng.analytics.MobclickAgent;

public abstract class ActivityBase extends FragmentActivity implements AppAttriManager.OnChangeSkinModeListener{

    protected AppAttriManager _appAttriManager;
    protected NavigationBar navBar;
    protected View mRootView;
    /**
     * Last keyboard state the layout listener saw; keyboardStateChange fires only when this value
     * flips.
     */
    protected boolean mIsKeyboardShowing = false;

    protected void handleKeyboardState() {
        if (mRootView != null) {
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // The keyboard counts as open when the root view is more than 100 dp shorter
                    // than the screen; with a 1920 px screen, 3x density and a 1100 px root, the
                    // 820 px gap exceeds 300 px, so it counts as shown.
                    int heightDiff = AndroidPlatformUtil.getDeviceScreenHeight(ActivityBase.this) - mRootView.getHeight();
                    boolean isKeyboardShow = true;
                    if (heightDiff <= AndroidPlatformUtil.dpToPx(100.0f, ActivityBase.this)) {
                        isKeyboardShow = false;
                    }
                    if (mIsKeyboardShowing != isKeyboardShow) {
                        mIsKeyboardShowing = isKeyboardShow;
                        keyboardStateChange(mIsKeyboardShowing);
                    }
                }
            });
        }
    }

    /**
     * Hook for subclasses; it is only called when the layout has a rootView id, since
     * handleKeyboardState needs mRootView.
     */
    public void keyboardStateChange(boolean isShow) {
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        _appAttriManager = AppInstances.getAppAttriManager();
        _appAttriManager.registerOnChangeSkinModeListener(this);
        // setTheme comes before super.onCreate and setContentView so that the inflated views pick
        // up the skin theme.
        setTheme(_appAttriManager.getCurrentSkinTheme());
        super.onCreate(savedInstanceState);

        if (getLayoutResId() != 0) {
            setContentView(getLayoutResId());
        }

        // On false, the activity finishes before any views are looked up; the skin listener is
        // already registered, and onDestroy removes it again.
        if (!initData()) {
            finish();
            return;
        }

        // Both ids are optional; a layout without them leaves the field null, which skips the back
        // button, keyboard tracking and root background.
        navBar = (NavigationBar) findViewById(R.id.navBar);
        mRootView = findViewById(R.id.rootView);
        getViews();
        initViews();
        initNavBarBack();
        registerListeners();
        handleKeyboardState();

        changeSkinModeTo(_appAttriManager.getCurrentSkinMode());
    }

    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType newModeType) {
        changeRootViewBGBy(newModeType);
        changeViewsSkinModeTo(newModeType);
    }

    protected void changeRootViewBGBy(AppAttriManager.SkinModeType newModeType) {
        if(mRootView != null) {
            if(newModeType == AppAttriManager.SkinModeType.Day) {
                mRootView.setBackgroundColor(getResources().getColor(R.color.bg_f0));
            } else if(newModeType == AppAttriManager.SkinModeType.Night) {
                mRootView.setBackgroundColor(getResources().getColor(R.color.bg_22));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        _appAttriManager.unregisterOnChangeSkinModeListener(this);

        // Detaching background callbacks and clearing Clearable views lets the drawables and the
        // view tree be released once the activity is gone.
        cleanView(findViewById(R.id.rootView));
        System.gc();
    }

    @Override
    public void onBackPressed() {
        Activity rootActivity = UiUtil.getRootActivity(this);
        // Each helper returns true when it consumed Back for a dialog or sheet on the root
        // activity, so only the first one that does acts.
        if (SDAlertDlg.onBackPressed(rootActivity)) {
            // do nothing
        } else if (XCActionSheet.onBackPressed(rootActivity)) {
            // do nothing
        } else if (XCEditSheet.onBackPressed(rootActivity)) {
            // do nothing
        } else if (SDInputAlertDlg.onBackPressed(rootActivity)) {
            // do nothing
        } else {
            Activity parentActivity = getParent();
            // An activity hosted inside ActivityMain lets the parent handle Back instead of
            // finishing itself.
            if (parentActivity instanceof ActivityMain) {
                parentActivity.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * 返回 false 时直接关闭当前 Activity
     */
    protected abstract boolean initData();
    protected abstract int getLayoutResId();
    protected abstract void getViews();
    protected abstract void initViews();
    protected abstract void registerListeners();
    protected abstract void changeViewsSkinModeTo(AppAttriManager.SkinModeType newModeType);

    public static void cleanView(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                // Recursion walks the whole subtree, and a view's own Clearable hook runs only
                // after all its children have been cleaned.
                for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                    cleanView(((ViewGroup) view).getChildAt(i));
                }
            }
            if (view instanceof Clearable) {
                Clearable viewClearable = (Clearable) view;
                viewClearable.clear();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        AppInstances.getSocialShareManager().onActivityResult(requestCode, resultCode, data);
    }

    private void initNavBarBack() {
        if(navBar != null && navBar.canBack()) {
            navBar.getLeftView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The soft keyboard is hidden first, then Back follows the same path as the
                    // hardware key.
                    AndroidPlatformUtil.hideSoftInput(ActivityBase.this);
                    onBackPressed();
                }
            });
        }
    }
}
