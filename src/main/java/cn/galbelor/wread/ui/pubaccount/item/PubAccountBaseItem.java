/*
 * Base list row that shows a public account's cover, name and brief in a layout chosen by the
 * subclass. The constructor inflates that layout into this view and looks up the shared views.
 * setData binds an account and remembers it for subclasses and for getTag, setSkinMode colors the
 * row for day or night, and clear passes on to the cover view.
 */
package cn.galbelor.wread.ui.pubaccount.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.ui.widget.PubAccountCoverView;

public abstract class PubAccountBaseItem extends LinearLayout implements Clearable{

    protected Context mContext;
    protected PubAccountBaseInfo mPubAccount;

    private View layoutItem;
    private PubAccountCoverView pvPubAccountCover;
    private TextView tvPubAccountName;
    private TextView tvBrief;



    public PubAccountBaseItem(Context context, int layoutId) {
        this(context, null, layoutId);
    }

    /**
     * The layout passed in must contain layoutItem, pvPubAccountCover, tvPubAccountName and
     * tvBrief, because setData and setSkinMode use them without null checks.
     */
    public PubAccountBaseItem(Context context, AttributeSet attr, int layoutId) {
        super(context, attr);

        mContext = context;
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(layoutId, this);

        layoutItem = findViewById(R.id.layoutItem);

        pvPubAccountCover = (PubAccountCoverView) findViewById(R.id.pvPubAccountCover);
        tvPubAccountName = (TextView) findViewById(R.id.tvPubAccountName);
        tvBrief = (TextView) findViewById(R.id.tvBrief);
    }

    protected void setData(PubAccountBaseInfo pubAccount)
    {
        // The stored account is what subclasses read in their click handlers and what getTag
        // returns.
        mPubAccount = pubAccount;

        pvPubAccountCover.setData(pubAccount.getCover(), pubAccount.isAuthenticated());
        tvPubAccountName.setText(pubAccount._name);
        tvBrief.setText(pubAccount._brief);
    }

    /**
     * The tag is always the bound account, null before setData, and any value given to setTag is
     * never returned by this method.
     */
    @Override
    public Object getTag() {
        return mPubAccount;
    }

    /**
     * Subclasses override this, call super first, then color their own extra views.
     */
    public void setSkinMode()
    {
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode())
        {
            layoutItem.setBackgroundResource(R.drawable.common_item_click_selector);
            tvPubAccountName.setTextColor(getResources().getColor(R.color.text_color_gray_22));
            tvBrief.setTextColor(getResources().getColor(R.color.text_color_gray_80));
        }
        else
        {
            layoutItem.setBackgroundResource(R.drawable.item_click_selector_night);
            tvPubAccountName.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            tvBrief.setTextColor(getResources().getColor(R.color.text_color_gray_50));
        }
    }

    @Override
    public void clear() {
        pvPubAccountCover.clear();
    }

}
