package cn.cydevex.ui.widget.headfooterlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.common_lib.R;

/**
 * The "loading more" row at the bottom of a list: a spinner while loading, a retry text after a
 * failure. It starts out loading.
 */
public class ViewLoadMoreFooter extends LinearLayout {

    private final View mContent;
    private final ImageView mImgProgress;
    private final TextView mTextProgress;
    private final RotateAnimation mAnimation;

    public ViewLoadMoreFooter(Context context) {
        super(context);
        mContent = LayoutInflater.from(context).inflate(R.layout.view_load_more, this, false);
        addView(mContent);
        mImgProgress = (ImageView) findViewById(R.id.imageProgress);
        mTextProgress = (TextView) findViewById(R.id.textProgress);
        mAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setDuration(1000);
        mAnimation.setRepeatCount(Animation.INFINITE);
        showLoading();
    }

    void showLoading() {
        mImgProgress.setVisibility(VISIBLE);
        mImgProgress.startAnimation(mAnimation);
        mTextProgress.setText("加载中...");
    }

    void showLoadFail() {
        mImgProgress.clearAnimation();
        mImgProgress.setVisibility(GONE);
        mTextProgress.setText("加载失败，点击重试");
    }

    /**
     * Inside a ListView a footer row keeps its height even when GONE, so the content is hidden
     * instead and the row shrinks to nothing.
     */
    void showContent(boolean show) {
        mContent.setVisibility(show ? VISIBLE : GONE);
        if (!show) {
            mImgProgress.clearAnimation();
        }
    }
}
