/*
 * Renders one row of the official account import list: cover image, name, brief and a bottom
 * divider that only the last row shows. The constructor inflates the layout, finds the child views
 * and applies the current day or night colours. setData then fills the row, and getTag returns the
 * bound account so callers can read it from the view. clear releases the cover image, and
 * setSkinMode can be called again when the skin changes.
 */
package cn.galbelor.wread.ui.my.officialaccountimport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.OfficialAccountBaseInfo;
import cn.galbelor.wread.background.manager.SubscribedAccountManager;
import cn.galbelor.wread.ui.widget.PictureView;

public class OfficialAccountImportListItem extends LinearLayout implements Clearable {
    private PictureView viewAlbumCover;
    private View coverBg;
    private View layoutItem;
    private TextView textAlbumName;
    private TextView textBreif;
    private View line_split;
    private View lastItemLine;
    /**
     * There is only a Context constructor, so the row is built in code and cannot be inflated from
     * XML.
     */
    public OfficialAccountImportListItem(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {
        // Inflates into this LinearLayout itself, so the lookups below search this row's own
        // children.
        LayoutInflater.from(context).inflate(R.layout.view_official_account_import_item, this);

        layoutItem = findViewById(R.id.layoutItem);
        coverBg = findViewById(R.id.coverBg);
        viewAlbumCover = (PictureView) findViewById(R.id.officialAccountCover);
        textAlbumName = (TextView) findViewById(R.id.textArticleTitle);
        textBreif = (TextView)findViewById(R.id.tvBrief);
        line_split = findViewById(R.id.line_split);
        lastItemLine = findViewById(R.id.lastItemLine);
        _attsManager = AppInstances.getSubscribedAccountManager();
        // Colours are applied once here; later skin changes need an outside call to setSkinMode.
        setSkinMode();
    }

    /**
     * Rows are reused, so isLast must be passed on every call; the else branch hides a divider
     * left visible by an earlier position.
     */
    public void setData(OfficialAccountBaseInfo officialAccount, boolean isLast) {
        _officialAccount = officialAccount;
        viewAlbumCover.setData(officialAccount.getCover(), ImageView.ScaleType.CENTER_CROP, true);

        textAlbumName.setText(_officialAccount._name);
        textBreif.setText(_officialAccount._brief);

        if (isLast) {
            lastItemLine.setVisibility(VISIBLE);
        } else {
            lastItemLine.setVisibility(GONE);
        }
    }

    private OfficialAccountBaseInfo _officialAccount;
    private SubscribedAccountManager _attsManager;

    /**
     * Returns the account from the last setData, not a stored view tag, so setTag does not change
     * what this returns; it is null before the first setData.
     */
    @Override
    public Object getTag() {
        return _officialAccount;
    }

    @Override
    public void clear() {
        // Only the cover image is released; text and colours stay until the next setData.
        viewAlbumCover.clear();
    }

    public void setSkinMode(){
        // Reads the current mode on every call, so calling this after a skin change repaints the
        // row.
        if(AppInstances.getAppAttriManager().currentSkinIsDayMode()){
            textAlbumName.setTextColor(getResources().getColor(R.color.text_color_gray_22));
            line_split.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            lastItemLine.setBackgroundColor(getResources().getColor(R.color.divide_line_day));

            layoutItem.setBackgroundResource(R.drawable.common_item_click_selector);
            coverBg.setBackgroundResource(R.drawable.cover_bg);

        }else{
            textAlbumName.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            line_split.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
            lastItemLine.setBackgroundColor(getResources().getColor(R.color.divide_line_night));

            layoutItem.setBackgroundResource(R.drawable.item_click_selector_night);
            coverBg.setBackgroundResource(R.drawable.cover_bg_night);
        }
    }
}
