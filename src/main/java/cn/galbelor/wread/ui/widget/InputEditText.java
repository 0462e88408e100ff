/*
 * An EditText that styles itself once at construction: single-line text, a 16 size dimension
 * applied in pixels, bottom-aligned text with side and bottom padding, and day or night colors and
 * background chosen from the app's current skin.
 */
package cn.galbelor.wread.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;

public class InputEditText extends EditText {

    public InputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Edit mode takes the day branch first, so layout previews never reach AppInstances; the
        // skin is read only here, so a later skin change does not restyle an existing field.
        if (isInEditMode() || AppInstances.getAppAttriManager().currentSkinIsDayMode()) {
            setTextColor(getResources().getColor(R.color.text_color_gray_22));
            setHintTextColor((getResources().getColor(R.color.gray_b2)));
            setBackgroundResource(R.drawable.et_bg_blue_selector);
        } else {
            setTextColor(getResources().getColor(R.color.gray_b2));
            setHintTextColor(getResources().getColor(R.color.text_color_gray_50));
            setBackgroundResource(R.drawable.et_bg_blue_selector_night);
        }
        setSingleLine();
        // The dimension is already in pixels, so the unit is px to keep it from being scaled
        // again.
        setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.text_size_16));

        int padding = getResources().getDimensionPixelSize(R.dimen.divide_space_10);
        // Top padding is zero and gravity is bottom, so the text sits on the lower edge of the
        // background.
        setPadding(padding, 0, padding, padding);
        setGravity(Gravity.BOTTOM);
    }
}
