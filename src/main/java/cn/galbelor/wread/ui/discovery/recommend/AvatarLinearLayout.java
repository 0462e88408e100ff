/*
 * Sizes a LinearLayout as a square whose side is the screen width less 108dp, divided by seven,
 * and then measures its children inside that square.
 */
package cn.galbelor.wread.ui.discovery.recommend;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.cydevex.ui.UiUtil;
import cn.cydevex.util.AndroidPlatformUtil;

public class AvatarLinearLayout extends LinearLayout{

    private Context mCtx;


    public AvatarLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mCtx = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int screenWidth = AndroidPlatformUtil.getDeviceScreenWidth(mCtx);
        int spaceWidth = AndroidPlatformUtil.dpToPx(108.0f, mCtx);
        // Example: on a 1080px screen where dpToPx turns 108dp into 324px, the side is (1080 -
        // 324) / 7 = 108px. The incoming measure specs are ignored.
        int itemWidth = (screenWidth - spaceWidth) / 7;

        setMeasuredDimension(itemWidth, itemWidth);
        UiUtil.measureChildViews(this);
    }
}
