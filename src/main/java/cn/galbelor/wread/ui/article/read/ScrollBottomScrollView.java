/*
 * A ScrollView that calls its single registered listener from onScrollChanged whenever a downward
 * scroll reaches the bottom edge of the content.
 */
package cn.galbelor.wread.ui.article.read;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 向下滚动到底部时通知监听者 (评论页据此加载更多新评论)。
 */
public class ScrollBottomScrollView extends ScrollView {

    public interface OnScrollBottomListener {
        void srollToBottom();
    }

    /**
     * Only one listener is held; registering replaces the previous one, and unregistering sets it
     * to null.
     */
    private OnScrollBottomListener _listener;

    public ScrollBottomScrollView(Context context) {
        super(context);
    }

    public ScrollBottomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerOnScrollViewScrollToBottom(OnScrollBottomListener listener) {
        _listener = listener;
    }

    public void unRegisterOnScrollViewScrollToBottom() {
        _listener = null;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The content is taken to be the first child, since a ScrollView hosts one direct child.
        View child = getChildAt(0);
        // 只在向下滚动且内容底边已进入可见区时通知
        if (_listener != null && child != null && t > oldt
                && t + getHeight() >= child.getHeight() + getPaddingTop() + getPaddingBottom()) {
            // Fires on every downward step at the bottom, not just once. For example, with view
            // height 800, child height 2000 and no padding, it fires whenever t rises to 1200 or
            // more, so listeners must tolerate repeated calls.
            _listener.srollToBottom();
        }
    }
}
