/*
 * A PictureView with its own layout that always center-crops, follows the skin mode and shows a
 * certified badge on demand; the badge is re-measured after the frame so it stays square at 24% of
 * the frame's measured width.
 */
package cn.galbelor.wread.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.cydevex.data.Picture;
import cn.galbelor.wread.R;

public class PubAccountCoverView extends PictureView {

    private View ivCertified;

    public PubAccountCoverView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.view_pubaccount_cover);

        init();
    }

    private void init() {
        ivCertified = findViewById(R.id.ivCertified);
    }

    public void setData(Picture pic, boolean showCertified) {
        super.setData(pic, ImageView.ScaleType.CENTER_CROP, true);
        ivCertified.setVisibility(showCertified ? VISIBLE : GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // For a 200 px wide view the badge is 48 by 48 px; the cast drops any fraction.
        int width = (int) (getMeasuredWidth() * 0.24f);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

        ivCertified.measure(widthSpec, widthSpec);
    }
}
