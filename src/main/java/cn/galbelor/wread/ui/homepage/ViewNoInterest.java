/*
 * A popup layer holding a "no interest" button and a cancel icon, laid out so the content's
 * bottom-right corner sits at the position given by setPosition. ActivityHomePage sets that
 * position and the article ID before showing it. Tapping the button hides the popup through
 * ActivityHomePage and passes the article ID to DisLikeArticleManager, while the cancel icon only
 * hides it. Colors follow the skin mode current at creation and can be switched later through
 * changeSkinModeTo.
 */
package cn.galbelor.wread.ui.homepage;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.article.DisLikeArticleManager;
import cn.galbelor.wread.background.manager.AppAttriManager;

public class ViewNoInterest extends FrameLayout implements AppAttriManager.OnChangeSkinModeListener, View.OnClickListener{
    private TextView tvNoInterest;
    private View viewDivideNointerest;
    private ImageView ivNoInterestCancel;
    private int  _right, _bottom;
    /**
     * 0 means no article has been set; onClick skips the dislike in that case.
     */
    private long _articleID = 0;
    private DisLikeArticleManager _disLikeArticleManager;

    private Context _context;

    public ViewNoInterest(Context context) {
        super(context);
        _context = context;
        commentInit();
    }

    public ViewNoInterest(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        commentInit();
    }

    /**
     * Shared by both constructors, so a view built in code and one inflated from XML are set up
     * the same way. The layout is inflated and attached under this view, and onLayout positions
     * it.
     */
    private void commentInit() {
        _disLikeArticleManager = AppInstances.getDisLikeArticleManager();
        LayoutInflater.from(_context).inflate(R.layout.view_no_interest, this);
        tvNoInterest = (TextView)findViewById(R.id.tvNoInterest);
        viewDivideNointerest = findViewById(R.id.viewDivideNointerest);
        ivNoInterestCancel = (ImageView)findViewById(R.id.ivNoInterestCancel);
        ivNoInterestCancel.setOnClickListener(this);
        tvNoInterest.setOnClickListener(this);
        AppAttriManager appAttriManager = AppInstances.getAppAttriManager();
        changeSkinModeTo(appAttriManager.getCurrentSkinMode());
    }

    public void setArticleID(long id) {
        _articleID = id;
    }

    public void setPosition(int right, int bottom){
        _right = right;
        _bottom = bottom;
        // The stored corner takes effect the next time onLayout runs.
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        if(0 == childCount){
            super.onLayout(changed, left, top, right, bottom);
        }else if(1 == childCount){
            // anchor the single child's bottom-right corner at the requested position
            View contentView = getChildAt(0);
            // Example: a child measured at 200x80 with _right 600 and _bottom 300 is laid out at
            // left 400, top 220, right 600, bottom 300, in this view's coordinates.
            contentView.layout(_right-contentView.getMeasuredWidth(), _bottom-contentView.getMeasuredHeight(), _right, _bottom);
        }
    }

    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType skinModeType) {
        Resources res = getResources();
        if (skinModeType == AppAttriManager.SkinModeType.Night) {
            tvNoInterest.setTextColor(res.getColorStateList(R.color.no_interest_tv_color_selector_night));
            viewDivideNointerest.setBackgroundResource(R.color.text_color_gray_50);
        }else {
            tvNoInterest.setTextColor(res.getColorStateList(R.color.no_interest_tv_color_selector));
            viewDivideNointerest.setBackgroundResource(R.color.gray_b2);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.ivNoInterestCancel:{
                ActivityHomePage.disableNoInterestView();
                break;
            }
            case R.id.tvNoInterest:{
                ActivityHomePage.disableNoInterestView();
                // Skips the dislike when no article ID was set, since 0 is the field's initial
                // value.
                if(0 != _articleID){
                    _disLikeArticleManager.disLikeArticleBy(_articleID);
                }
                break;
            }
        }
    }
}
