/*
 * Single article row used by ArticleAdapter. It inflates its layout into itself, and setData
 * recolours and dims the row by read state and skin mode, then fills title, account name and
 * publish time. It shows the first image or hides the picture view. getTag returns the bound
 * article so click handlers can read it directly.
 */
package cn.galbelor.wread.ui.article;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.data.Picture;
import cn.cydevex.ui.Clearable;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.TimeUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.manager.ReadStateManager;
import cn.galbelor.wread.background.picture.PictureManager;
import cn.galbelor.wread.ui.widget.PictureView;

public class ArticleItem extends FrameLayout implements Clearable {
    protected ArticleBaseInfo _articleBaseInfo;
    protected TextView tvTitle;
    protected TextView tvPubName;
    protected TextView tvPubTime;
    protected View layoutRoot;
    private View vDivide;

    private PictureView ivPic;
    /**
     * These managers are looked up once per row at construction and consulted on every setData.
     */
    private ReadStateManager _readFlagManager = AppInstances.getReadStateManager();
    private AppAttriManager _appAttrManager = AppInstances.getAppAttriManager();
    private PictureManager _picManager = AppInstances.getPictureManager();

    /**
     * The layout is inflated with this view as its parent, so its children become children of this
     * FrameLayout. getViews must follow the inflate for findViewById to find them.
     */
    protected ArticleItem(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_article_item, this);
        getViews();
    }

    private void getViews() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvPubName = (TextView) findViewById(R.id.tvPubName);
        tvPubTime = (TextView) findViewById(R.id.tvPubTime);
        layoutRoot = findViewById(R.id.layoutRoot);
        vDivide = findViewById(R.id.vDivide);
        ivPic = (PictureView) findViewById(R.id.ivPic);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setData(ArticleBaseInfo article) {
        // Read state is looked up by article id on each bind, which is why ArticleAdapter can
        // refresh rows just by calling notifyDataSetChanged.
        boolean hasRead = _readFlagManager.containID(article._id);
        setSkinMode(hasRead);
        // View.setAlpha exists only from Honeycomb, so older devices get no dimming. The title is
        // not dimmed; setSkinMode marks it by colour instead.
        if (AndroidPlatformUtil.isBuildVersionCompatibleWith(Build.VERSION_CODES.HONEYCOMB)) {
            if (hasRead) {
                ivPic.setAlpha(0.6f);
                tvPubName.setAlpha(0.6f);
                tvPubTime.setAlpha(0.6f);
            } else {
                ivPic.setAlpha(1f);
                tvPubName.setAlpha(1f);
                tvPubTime.setAlpha(1f);
            }
        }

        // Resets the picture view before the new article and image are bound, as the clear
        // contract requires before reuse.
        clear();
        _articleBaseInfo = article;
        tvTitle.setText(article._title);
        tvPubName.setText(article._pubAccountName);
        tvPubTime.setText(TimeUtil.getDateXCFormat(_articleBaseInfo._publishTime));


        // Only the first image is shown. With none, GONE removes the picture from layout so the
        // text takes its space.
        if (article._imgList.size() > 0) {
            ivPic.setVisibility(View.VISIBLE);
            Picture pic = article._imgList.get(0).getPicture();
            ivPic.setData(pic, ImageView.ScaleType.CENTER_CROP, true);
        } else {
            ivPic.setVisibility(View.GONE);
        }

    }

    /**
     * Returns the bound article instead of any value set through setTag; ArticleListView casts it
     * to ArticleBaseInfo on click.
     */
    @Override
    public Object getTag() {
        return _articleBaseInfo;
    }

    /**
     * Should be called before reuse.
     */
    @Override
    public void clear() {
        ivPic.clear();
    }

    /**
     * Night mode shows read titles in gray_50 and unread in gray_80. Day mode shows read in
     * gray_92 and unread in gray_50. Name and time use one colour per mode whatever the read
     * state.
     */
    private void setSkinMode(boolean hasRead) {
        if (_appAttrManager.getCurrentSkinMode() == AppAttriManager.SkinModeType.Night){
            if (hasRead) {
                tvTitle.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            } else {
                tvTitle.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            }

            tvPubName.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            tvPubTime.setTextColor(getResources().getColor(R.color.text_color_gray_50));

            layoutRoot.setBackgroundResource(R.drawable.item_click_selector_night);

            vDivide.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
        }else {
            if (hasRead) {
                tvTitle.setTextColor(getResources().getColor(R.color.text_color_gray_92));
            } else {
                tvTitle.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            }

            tvPubName.setTextColor(getResources().getColor(R.color.text_color_gray_92));
            tvPubTime.setTextColor(getResources().getColor(R.color.text_color_gray_92));

            layoutRoot.setBackgroundResource(R.drawable.common_item_click_selector);

            vDivide.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
        }

    }


}
