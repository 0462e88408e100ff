/*
 * Renders one subscribed public account as a list row, showing its cover image and name plus one
 * of two bottom lines. setData binds the account and picks the line: one for ordinary rows,
 * another for the last row. getTag returns the bound account, so list click handlers can get the
 * account from the row view. Skin colors are applied only when the owner calls setSkinMode, and
 * clear forwards to the cover PictureView.
 */
package cn.galbelor.wread.ui.subscribe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.ui.widget.PictureView;

/**
 * 订阅List中的文章源Item
 */
public class SubscribePubAccountItem extends FrameLayout implements Clearable {
    /**
     * Null until setData is called; getTag returns this field.
     */
    protected PubAccountBaseInfo mPubAccount;

    protected ImageView ivFlag;
    private View layoutItem;
    private PictureView pvPubAccountCover;
    private TextView tvPubAccountName;
    /**
     * setData keeps exactly one of these visible: vDivideLine for ordinary rows and vLastItemLine
     * for the last row.
     */
    private View vDivideLine, vLastItemLine;

    public SubscribePubAccountItem(Context context) {
        this( context, null );
    }

    public SubscribePubAccountItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_subscribe_pubaccount_item, this);

        layoutItem = findViewById(R.id.layoutItem);
        pvPubAccountCover = (PictureView) findViewById(R.id.pvPubAccountCover);
        tvPubAccountName = (TextView) findViewById(R.id.tvPubAccountName);
        ivFlag = (ImageView) findViewById(R.id.ivFlag);
        vDivideLine = findViewById(R.id.vDivideLine);
        vLastItemLine = findViewById(R.id.vLastItemLine);
    }

    /**
     * pubAccount must be non-null, because getCover is called on it directly. The two line views
     * are toggled on every call, so a recycled row that moves between last and non-last position
     * shows the correct line.
     */
    public void setData( PubAccountBaseInfo pubAccount,boolean isLast ){
        mPubAccount = pubAccount;
        pvPubAccountCover.setData(pubAccount.getCover(), ImageView.ScaleType.CENTER_CROP,true);
        tvPubAccountName.setText(mPubAccount._name);

        if ( isLast ) {
        	vDivideLine.setVisibility(View.GONE);
        	vLastItemLine.setVisibility(View.VISIBLE);
        } else {
        	vDivideLine.setVisibility(View.VISIBLE);
        	vLastItemLine.setVisibility(View.GONE);
        }
    }

    @Override
    public Object getTag() {
        return mPubAccount;
    }

	/**
	 * Neither the constructor nor setData calls this, so an owner must call it to get day or night
	 * colors.
	 */
	public void setSkinMode() {
		if ( AppInstances.getAppAttriManager().currentSkinIsDayMode() ) {
			layoutItem.setBackgroundResource(R.drawable.common_item_click_selector);
			tvPubAccountName.setTextColor( getResources().getColor(R.color.text_color_gray_22) );
			vDivideLine.setBackgroundResource(R.color.divide_line_day);
			vLastItemLine.setBackgroundResource(R.color.divide_line_day);
		} else {
			layoutItem.setBackgroundResource(R.drawable.item_click_selector_night);
			tvPubAccountName.setTextColor( getResources().getColor(R.color.text_color_gray_80) );
			vDivideLine.setBackgroundResource(R.color.divide_line_night);
			vLastItemLine.setBackgroundResource(R.color.divide_line_night);
		}
	}

    @Override
    public void clear() {
        pvPubAccountCover.clear();
    }
}
