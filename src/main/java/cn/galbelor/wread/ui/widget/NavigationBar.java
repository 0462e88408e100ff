/*
 * A title bar inflated from view_navigationbar that shows optional left text with a back arrow, an
 * optional right text or icon, and a second right icon set from code. XML attributes decide the
 * initial left and right content, and setters change it later. When built from XML outside edit
 * mode it styles itself for the current skin and registers with the skin manager for later
 * switches; that registration stays until clear is called.
 */
package cn.galbelor.wread.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.ui.Clearable;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;

public class NavigationBar extends LinearLayout implements
        AppAttriManager.OnChangeSkinModeListener, Clearable {

    private View vgLeft;
    private View vgRight;

    private TextView tvLeft;
    private TextView tvRight;
    private ImageView ivBackIcon;
    private ImageView ivRight;
    private ImageView ivRightSecondIcon;

    private View rightTextDivider;
    private Context _context;
    private boolean _canBack;
    /**
     * Set only when the bar registers for skin changes; clear uses null to tell that nothing was
     * registered.
     */
    private AppAttriManager _appAttriManager;
    private RelativeLayout relativeRoot;

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        commitInit(context, attrs);
    }

    public View getLeftView() {
        return vgLeft;
    }

    public View getRightView() {
        return vgRight;
    }

    public View getRightSecondView() {
        return ivRightSecondIcon;
    }

    public boolean canBack() {
        return _canBack;
    }

    /**
     * Views must be looked up before initViews and changeSkinModeTo touch them.
     */
    private void commitInit(Context context, AttributeSet attrs) {
        _context = context;

        LayoutInflater.from(context).inflate(R.layout.view_navigationbar, this);
        getViews();
        // Without attrs the bar keeps the layout's defaults and never registers for skin changes,
        // so no skin styling is applied.
        if (attrs != null) {
            initViews(context, attrs);
            // Edit mode skips the app-wide manager; the current mode is applied before registering
            // so the bar starts in the matching colors.
            if (!isInEditMode()) {
                _appAttriManager = AppInstances.getAppAttriManager();
                changeSkinModeTo(_appAttriManager.getCurrentSkinMode());
                _appAttriManager.registerOnChangeSkinModeListener(this);
            }
        }
    }

    private void getViews() {
        vgLeft = findViewById(R.id.vgNavbarLeft);
        vgRight = findViewById(R.id.vgNavbarRight);
        tvLeft = (TextView) findViewById(R.id.tvLeft);
        tvRight = (TextView) findViewById(R.id.tv_nbar_right_text);
        ivBackIcon = (ImageView) findViewById(R.id.iv_back_icon);
        ivRight = (ImageView) findViewById(R.id.iv_nbar_right_icon);
        ivRightSecondIcon = (ImageView) findViewById(R.id.ivRightSecondIcon);
        rightTextDivider = findViewById(R.id.rightTextDivider);
        relativeRoot = (RelativeLayout) findViewById(R.id.relativeRoot);
        mVShadow = findViewById(R.id.vShadow);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // Attributes are read by index 0 to 3 of the navigationBar styleable: left text, right
        // text, right image, can-back flag.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.navigationBar);
        String leftText = ta.getString(0);
        String rightText = ta.getString(1);
        // -1 marks an absent right image and is tested in initRightView.
        int rightRes = ta.getResourceId(2, -1);
        boolean canBack = ta.getBoolean(3, false);

        initLeftView(leftText, canBack);

        initRightView(rightRes, rightText);
        ta.recycle();
    }

    /**
     * With canBack the back icon is shown and the left text gets a small left padding; without it
     * the left area is made non-clickable.
     */
    private void initLeftView(String leftText, boolean canBack) {
        _canBack = canBack;

        tvLeft.setText(leftText);
        if (canBack) {
            ivBackIcon.setVisibility(View.VISIBLE);
            int paddingLeft = AndroidPlatformUtil.dpToPx(5.0f, _context);
            tvLeft.setPadding(paddingLeft, 0, 0, 0);
        } else {
            vgLeft.setClickable(false);
        }
    }

    public void setLeftTextView(String leftText) {
        tvLeft.setText(leftText);
    }

    /**
     * The divider is hidden or shown together with the right area.
     */
    public void setRightViewVisibility(int visibility) {
        vgRight.setVisibility(visibility);
        rightTextDivider.setVisibility(visibility);
    }

    /**
     * Makes the text visible but leaves the divider as it is.
     */
    public void setRightText(String text) {
        tvRight.setVisibility(VISIBLE);
        tvRight.setText(text);
    }

    /**
     * An image wins over text when both are given; with neither, the right area is made
     * non-clickable. For example, rightRes -1 with text "Save" shows the divider and the text.
     */
    private void initRightView(int rightRes, String rightText) {
        if (rightRes == -1 && rightText == null) {
            vgRight.setClickable(false);
        } else if (rightRes == -1) {
            rightTextDivider.setVisibility(View.VISIBLE);
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setText(rightText);
        } else {
            ivRight.setVisibility(View.VISIBLE);
            ivRight.setImageResource(rightRes);
        }
    }

    public void setRightImageResource(int resId) {
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setImageResource(resId);
    }

    public void setRightImageView(Drawable drawable) {
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setImageDrawable(drawable);
    }

    public void setRightSecondImageResource(int resId) {
        ivRightSecondIcon.setVisibility(View.VISIBLE);
        ivRightSecondIcon.setImageResource(resId);
    }

    // ############################################
    // skin mode
    private View mVShadow;

    /**
     * Night uses the night title bar, gray text and night selectors; every other mode uses the day
     * set with white text. Each view restyled here must already have been found by getViews.
     */
    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType mode) {
        if (mode == AppAttriManager.SkinModeType.Night) {
            relativeRoot.setBackgroundResource(R.drawable.bg_title_bar_night);

            tvLeft.setTextColor(getResources().getColor(R.color.gray_b2));
            tvRight.setTextColor(getResources().getColor(R.color.gray_b2));
            vgLeft.setBackgroundResource(R.drawable.title_nbar_click_selector_night);
            vgRight.setBackgroundResource(R.drawable.title_nbar_click_selector_night);
            ivRightSecondIcon.setBackgroundResource(R.drawable.title_nbar_click_selector_night);
            mVShadow.setBackgroundResource(R.color.divide_line_night);
            ivBackIcon.setImageResource(R.drawable.navbar_back_night);
        } else {
            relativeRoot.setBackgroundResource(R.drawable.bg_title_bar);
            tvLeft.setTextColor(getResources().getColor(R.color.white));
            tvRight.setTextColor(getResources().getColor(R.color.white));
            vgLeft.setBackgroundResource(R.drawable.title_nbar_click_selector);
            vgRight.setBackgroundResource(R.drawable.title_nbar_click_selector);
            ivRightSecondIcon.setBackgroundResource(R.drawable.title_nbar_click_selector);
            mVShadow.setBackgroundResource(R.color.divide_line_day);
            ivBackIcon.setImageResource(R.drawable.navbar_back);
        }
    }

    /**
     * Does nothing when the bar never registered for skin changes.
     */
    @Override
    public void clear() {
        if (_appAttriManager != null) {
            _appAttriManager.unregisterOnChangeSkinModeListener(this);
        }
    }

}
