/*
 * Sizes a picture view from the device screen instead of the parent's measure specs: its width is
 * a third of the screen width minus a density-scaled margin, and its height is a fixed dimension
 * resource.
 */
package cn.galbelor.wread.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.cydevex.ui.UiUtil;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.galbelor.wread.R;

/**列表中只有一张图的条目
 */
public class ArticleListOnePicImageView extends PictureView {
    public static final int paddingScreenLeftInDp = 15;
    public static final int paddingScreenRightInDp = 15;
    public static final int imgDivide = 10;

    private Context _context;

    public ArticleListOnePicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //此种样式下图片宽度为屏幕宽度减去50dp后的1/3
        int screenWidth = AndroidPlatformUtil.getDeviceScreenWidth(_context);
        float screenDensity = AndroidPlatformUtil.getDeviceDensity(_context);
        // With a 1080 px screen at density 3, this gives (1080 - 150) / 3 = 310 px. The int cast
        // below drops any fraction.
        float imgWidth =(screenWidth - 50 * screenDensity)/3;

        int imgHeight = (int)_context.getResources().getDimensionPixelSize(R.dimen.article_item_img_height);

        setMeasuredDimension((int)imgWidth, imgHeight);
        UiUtil.measureChildViews(this);
    }
}
