/*
 * Provides the reading screen's settings panel: a night-mode toggle, four font-size buttons and an
 * entry to the network settings screen, whose label shows the current image mode. Construction
 * inflates the layout, reads the current state from the shared AppAttriManager, marks the matching
 * buttons as selected, registers this view as a click and manager listener, and leaves the panel
 * GONE. show attaches it to the activity's rootView and dismiss detaches it, with visibility
 * recording whether it is attached. Clicks push changes into the manager and report an
 * article-detail analytics event. The manager calls back changeSkinModeTo and changeImageMode,
 * which restyle the panel and refresh the image-mode label.
 */
package cn.galbelor.wread.ui.read;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.my.ActivityNetSetting;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ViewArticleMoreActions extends FrameLayout implements View.OnClickListener, AppAttriManager.OnChangeSkinModeListener, AppAttriManager.OnChangeImageModeListener {

    private Context _context;
    private FrameLayout rootView;
    private AppAttriManager _appAttriManager;

    private View vNightMode;

    private TextView tvFontMode;
    private LinearLayout linearFonts;
    /**
     * Slot i stands for font mode i + 1. Slots are filled in getViews in the order small, middle,
     * big, huge, matching modes 1 to 4 in onClick.
     */
    private TextView[] tvFontSize = new TextView[4];
    private TextView tvNightMode;
    private View viewContainer;
    private View divide1;
    private View divide2;
    private View divide3;
    private FrameLayout frameChangeImageMode;
    private TextView tvImageMode;
    private TextView tv2G3G;

    public ViewArticleMoreActions(Context context) {
        super(context);
        _context = context;
        commetInit();
    }

    /**
     * The order matters: the manager must be fetched before anything reads it, and views must be
     * found before they are styled or given listeners. Setting GONE last makes show treat a new
     * panel as not yet attached.
     */
    private void commetInit() {
        LayoutInflater.from(_context).inflate(R.layout.view_article_more_actions, this);
        getData();
        getViews();
        refreshViewFlag();
        registerListeners();
        changeSkinModeTo(_appAttriManager.getCurrentSkinMode());
        setVisibility(GONE);
    }

    private void getData() {
        _appAttriManager = AppInstances.getAppAttriManager();
    }

    private void getViews() {
        vNightMode = findViewById(R.id.vNightMode);
        tvFontSize[0] = (TextView) findViewById(R.id.tvFontSmall);
        tvFontSize[1] = (TextView) findViewById(R.id.tvFontMiddle);
        tvFontSize[2] = (TextView) findViewById(R.id.tvFontBig);
        tvFontSize[3] = (TextView) findViewById(R.id.tvFontHuge);
        viewContainer = findViewById(R.id.viewContainer);
        divide1 = findViewById(R.id.divide1);
        divide2 = findViewById(R.id.divide2);
        divide3 = findViewById(R.id.divide3);
        tvNightMode = (TextView) findViewById(R.id.tvNightMode);
        tvFontMode = (TextView) findViewById(R.id.tvFontMode);
        linearFonts = (LinearLayout) findViewById(R.id.linearFonts);
        frameChangeImageMode = (FrameLayout) findViewById(R.id.frameChangeImageMode);
        tvImageMode = (TextView) findViewById(R.id.tvImageMode);
        tv2G3G = (TextView) findViewById(R.id.tv2G3G);
    }

    /**
     * Example: font mode 3 selects tvFontSize[2] and clears the other three; a mode outside 1 to 4
     * leaves no font button selected.
     */
    public void refreshViewFlag() {
        AppAttriManager.SkinModeType skinType = _appAttriManager.getCurrentSkinMode();
        int fontMode = _appAttriManager.getCurrentDataFontMode();
        if (skinType == AppAttriManager.SkinModeType.Night) {
            vNightMode.setSelected(true);
        } else {
            vNightMode.setSelected(false);
        }
        for (int i = 0; i < 4; ++i) {
            if (fontMode == i + 1) {
                tvFontSize[i].setSelected(true);
            } else {
                tvFontSize[i].setSelected(false);
            }
        }
        refreshImageModeText();
    }

    /**
     * Modes 1 and 2 each have their own label, and every other value, including 0, falls through
     * to the third label.
     */
    private void refreshImageModeText() {
        int imageMode = _appAttriManager.getCurrentDataImageMode();
        if (imageMode == 1) {
            tvImageMode.setText("极省流量");
        } else if(imageMode == 2){
            tvImageMode.setText("较省流量");
        }else{
            tvImageMode.setText("最佳效果");
        }

    }

    private void registerListeners() {
        for (TextView tv : tvFontSize) {
            tv.setOnClickListener(this);
        }
        vNightMode.setOnClickListener(this);
        frameChangeImageMode.setOnClickListener(this);
        _appAttriManager.registerOnChangeSkinModeListener(this);
        _appAttriManager.registerOnChangeImageModeListener(this);
    }

    /**
     * The activity must contain a FrameLayout with id rootView, or the cast fails. The GONE check
     * means a second call while showing does nothing, so the panel is never added twice. rootView
     * is kept so that dismiss removes the panel from the same parent.
     */
    public void show(Activity activity) {
        rootView = (FrameLayout) activity.findViewById(R.id.rootView);
        if (GONE == this.getVisibility()) {
            this.setVisibility(VISIBLE);
            rootView.addView(this);
        }
    }

    /**
     * When the panel is already GONE, nothing happens, so calling dismiss before show never
     * touches the null rootView.
     */
    public void dismiss() {
        if (this.getVisibility() == VISIBLE) {
            this.setVisibility(GONE);
            rootView.removeView(this);
        }
    }

    public boolean isShowing() {
        if (getVisibility() == VISIBLE) {
            return true;
        }
        return false;
    }

    // A touch outside the action panel closes it
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates are compared with the container's rectangle on screen. Example:
        // if the container covers y 800 to 1200, a press at y 300 dismisses the panel, while a
        // press at y 900 keeps it open.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect rect = new Rect();
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            viewContainer.getGlobalVisibleRect(rect);
            if (!rect.contains(x, y)) {
                dismiss();
            }
        }

        // Returning true for every event consumes all touches, so nothing beneath the panel reacts
        // while it is shown.
        return true;
    }

    @Override
    public void onClick(View v) {
        String tag = "";
        switch (v.getId()) {
            case R.id.vNightMode:
                _appAttriManager.changeSkin();
                // The tag reports the new state: a selected button that becomes unselected reports
                // night off.
                if (v.isSelected()) {
                    v.setSelected(false);
                    tag = UMAnalyticsHelper.kTagArticleDetailNightOff;
                } else {
                    v.setSelected(true);
                    tag = UMAnalyticsHelper.kTagArticleDetailNightOn;
                }
                break;
            case R.id.tvFontSmall:
                // Clearing all four buttons before selecting the tapped one keeps exactly one font
                // size marked.
                for (TextView tv : tvFontSize) {
                    tv.setSelected(false);
                }
                v.setSelected(true);
                _appAttriManager.changeDataFontMode(1);
                tag = UMAnalyticsHelper.kTagArticleDetailFontSmall;
                break;
            case R.id.tvFontMiddle:
                for (TextView tv : tvFontSize) {
                    tv.setSelected(false);
                }
                v.setSelected(true);
                _appAttriManager.changeDataFontMode(2);
                tag = UMAnalyticsHelper.kTagArticleDetailFontMid;
                break;
            case R.id.tvFontBig:
                for (TextView tv : tvFontSize) {
                    tv.setSelected(false);
                }
                v.setSelected(true);
                _appAttriManager.changeDataFontMode(3);
                tag = UMAnalyticsHelper.kTagArticleDetailFontBig;
                break;
            case R.id.tvFontHuge:
                for (TextView tv : tvFontSize) {
                    tv.setSelected(false);
                }
                v.setSelected(true);
                _appAttriManager.changeDataFontMode(4);
                tag = UMAnalyticsHelper.kTagArticleDetailFontBigger;
                break;
            case R.id.frameChangeImageMode:
                ActivityNetSetting.open(_context);
                return;
        }
        reportEventRecommend(tag);
    }

    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType mode) {
        if (mode == AppAttriManager.SkinModeType.Night) {
            frameChangeImageMode.setBackgroundResource(R.drawable.item_btn_click_selector_night);
            tvImageMode.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            viewContainer.setBackgroundColor(getResources().getColor(R.color.bg_33));
            divide1.setBackgroundColor(getResources().getColor(R.color.text_color_gray_50));
            divide2.setBackgroundColor(getResources().getColor(R.color.text_color_gray_50));
            divide3.setBackgroundColor(getResources().getColor(R.color.text_color_gray_50));
            tvNightMode.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            tv2G3G.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            tvFontMode.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            linearFonts.setBackgroundColor(getResources().getColor(R.color.main_blue_night));
            for (TextView tv : tvFontSize) {
                tv.setTextColor(getResources().getColorStateList(R.color.tv_font_size_selector_night));
                tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bn_font_selector_night));
            }
        } else {
            frameChangeImageMode.setBackgroundResource(R.drawable.common_item_click_selector);
            tvImageMode.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            viewContainer.setBackgroundColor(getResources().getColor(R.color.bg_f8));
            divide1.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            divide2.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            divide3.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            tvNightMode.setTextColor(getResources().getColor(R.color.text_color_gray_22));
            tv2G3G.setTextColor(getResources().getColor(R.color.text_color_gray_22));
            tvFontMode.setTextColor(getResources().getColor(R.color.text_color_gray_22));
            linearFonts.setBackgroundColor(getResources().getColor(R.color.main_blue));
            for (TextView tv : tvFontSize) {
                tv.setTextColor(getResources().getColorStateList(R.color.tv_font_size_selector));
                tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bn_font_selector));
            }
        }
    }

    /**
     * The tag is sent as the value under the key "tag" of the article-detail event.
     */
    public void reportEventRecommend(String tag) {
        HashMap<String, String> map = new HashMap<>();
        map.put("tag", tag);
        MobclickAgent.onEvent(_context, UMAnalyticsHelper.kEventArticleDetail, map);
    }

    @Override
    public void changeImageMode() {
        refreshImageModeText();
    }
}
