/*
 * Draws a filled triangle inside its measured bounds, with the apex on the side chosen by
 * setVertexLoc and the fill colour held in one anti-aliased Paint. The colour comes from the
 * ViewTriangle styleable attributes at inflation or from setColor.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.cydevex.common_lib.R;

/**
 * 这个Triangle用于显示三角形
 * 1.使用方法：放置在layout布局列表中，使用ViewTriangle的set方法，改变颜色和三角形的角的位置
 */
public class ViewTriangle extends View {

    /**
     * 顶点位置
     */
    public enum VertexLoc {
        kTop,   //顶点在上
        kBottom, //顶点在下
        kLeft,  //顶点在左
        kRight  //顶点在右
    }

    private VertexLoc vertexLoc = VertexLoc.kTop;
    private Paint paint;

    public ViewTriangle(Context context) {
        super(context);
        commonInit(context, null);
    }

    public ViewTriangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context, attrs);
    }

    public ViewTriangle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit(context, attrs);
    }

    private void commonInit(Context context, AttributeSet attrs) {
        paint = new Paint();
        paint.setAntiAlias(true);

        if (attrs != null) {
            final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ViewTriangle);
            // Reads the styleable's first attribute as the colour and falls back to 0, which is
            // fully transparent, when the attribute is absent.
            setColor(typedArray.getColor(0, 0));
            typedArray.recycle();
        }
    }

    public void setVertexLoc(VertexLoc vertexLoc) {
        this.vertexLoc = vertexLoc;
        invalidate();
    }

    /**
     * Only updates the paint, so the new colour appears at the next redraw.
     */
    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        Path path = new Path();
        // The apex sits at the midpoint of one edge and the base spans the opposite edge. For
        // w=100 and h=50 with kTop, the path runs through (50,0), (100,50) and (0,50). Integer
        // division rounds the midpoint down, so w=101 still puts the apex at x=50.
        switch (vertexLoc) {
            case kTop:
                path.moveTo(w/2, 0);
                path.lineTo(w, h);
                path.lineTo(0, h);
                path.close();
                break;
            case kBottom:
                path.moveTo(w/2, h);
                path.lineTo(w, 0);
                path.lineTo(0, 0);
                path.close();
                break;
            case kLeft:
                path.moveTo(0, h/2);
                path.lineTo(w, 0);
                path.lineTo(w, h);
                path.close();
                break;
            case kRight:
                path.moveTo(w, h/2);
                path.lineTo(0, 0);
                path.lineTo(0, h);
                path.close();
                break;
        }

        canvas.drawPath(path, paint);
    }
}
