/*
 * Image view that owns an SDBitmap: setSdBitmap releases any previous bitmap through clear()
 * before it displays the new one, and clear() also empties the view. The constructors that take
 * attributes can preset a drawable from the SDImageView styleable, while the Context-only
 * constructor skips that step.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.cydevex.common_lib.R;
import cn.cydevex.ui.Clearable;
import cn.cydevex.ui.bitmap.SDBitmap;

public class SDImageView extends ImageView implements Clearable{

    private SDBitmap bitmap;

    public SDImageView(Context context)
    {
        super(context);
    }

    public SDImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public SDImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        if(attrs != null) {
            // Index 0 is the first attribute of the SDImageView styleable, read as a drawable
            // resource. Without a value nothing is set, and the TypedArray is recycled either way.
            TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.SDImageView);
            if(typedArray.hasValue(0)){
                Resources res = getResources();
                int imageRes = typedArray.getResourceId(0, -1);
                setImageDrawable(res.getDrawable(imageRes));
            }
            typedArray.recycle();
        }
    }

    /**
     * Passing null just clears the view. Ownership passes to this view, which releases the bitmap
     * on the next set or clear.
     */
    public void setSdBitmap(SDBitmap sdBitmap){
        clear();
        bitmap = sdBitmap;
        if(bitmap != null){
            super.setImageBitmap(bitmap.bitmap());
        }
    }

    @Override
    public void clear()
    {
        if(bitmap != null)
        {
            bitmap.release();
            bitmap = null;
        }
        super.setImageBitmap(null);
    }
}
