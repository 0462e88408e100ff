/*
 * Shows each SearchSuggestList entry as one single-line TextView row. Rows are built in code, not
 * inflated, and a recycled row only gets new text.
 */
package cn.galbelor.wread.ui.discovery.search;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.cydevex.ui.BaseListAdapter;
import cn.galbelor.wread.background.discovery.search.SearchSuggestList;

/**
 * 搜索建议列表: 每行一个建议词。
 */
public class TextViewAdapter extends BaseListAdapter<String> {

    public TextViewAdapter(Context context, SearchSuggestList list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is cast directly, so every recycled row must be a TextView made by this
        // adapter.
        TextView tv = (TextView) convertView;
        if (tv == null) {
            tv = new TextView(mContext);
            // Sizes are dp values scaled by density: at density 2.0 a row is 88 px tall with 30 px
            // padding on each side.
            float density = mContext.getResources().getDisplayMetrics().density;
            tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * density)));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setPadding((int) (15 * density), 0, (int) (15 * density), 0);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tv.setSingleLine(true);
        }
        tv.setText(getItem(position));
        return tv;
    }
}
