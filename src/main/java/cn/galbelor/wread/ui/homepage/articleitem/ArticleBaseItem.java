/*
 * Shows one article as a reusable row in the home-page list. Subclasses inflate a layout and
 * collect zero or more picture views; the constructor then looks up the shared views and listens
 * to the more-action icon. setData recolors the row by skin mode and read state, frees the old
 * pictures, then fills in the title, either the recommendation badge or the publisher name, the
 * formatted time and the images. Clicking the more-action icon asks the home page to show its
 * no-interest view near the icon for the bound article id, and getTag returns that bound article.
 */
package cn.galbelor.wread.ui.homepage.articleitem;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.ui.Clearable;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.TimeUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.manager.ReadFlagManager;
import cn.galbelor.wread.background.picture.Picture;
import cn.galbelor.wread.background.picture.PictureManager;
import cn.galbelor.wread.ui.homepage.ActivityHomePage;
import cn.galbelor.wread.ui.widget.PictureView;

import java.util.ArrayList;

public abstract class ArticleBaseItem extends LinearLayout implements Clearable,View.OnClickListener {

    private AppAttriManager _appAttrManager;
    private ReadFlagManager _readFlagManager;
    private PictureManager _picManager;
    /**
     * Kept only to read the device density when the more-action icon is clicked.
     */
    private Context _context;

    protected ArticleBaseInfo _articleBaseInfo;
    protected TextView tvTitle;

    protected TextView tvPubName;
    protected TextView tvPubTime;

    protected LinearLayout linearRoot;
    private View vDivide;

    private ImageView ivMoreAction,ivEditorRecomm;

    /**
     * Each subclass's getPicIvs fills this list, and its size decides how many article images
     * setData loads. It is created here because base field initialisers run before the base
     * constructor calls getPicIvs, while subclass fields are not yet set at that point.
     */
    protected ArrayList<PictureView> ivPics = new ArrayList<PictureView>(3);

    protected ArticleBaseItem(Context context) {
        super(context);
        this._context=context;
        _readFlagManager = AppInstances.getReadFlagManager();
        _appAttrManager = AppInstances.getAppAttriManager();
        _picManager = AppInstances.getPictureManager();
        // Order matters: the layout must be inflated before getViews can find any view, and
        // registerListeners needs the ivMoreAction view that getViews looks up.
        setLayout(context);
        getViews();
        registerListeners();
    }

    abstract protected void setLayout(Context context);

    protected void getViews() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvPubName = (TextView) findViewById(R.id.tvPubName);
        tvPubTime = (TextView) findViewById(R.id.tvPubTime);
        linearRoot = (LinearLayout) findViewById(R.id.linearRoot);
        vDivide = findViewById(R.id.vDivide);
        ivMoreAction = (ImageView) findViewById(R.id.ivMoreAction);
        ivEditorRecomm = (ImageView) findViewById(R.id.ivEditorRecomm);
        getPicIvs();
    }

    abstract protected void getPicIvs();

    private void registerListeners(){
        ivMoreAction.setOnClickListener(this);
    }

    public void setData(ArticleBaseInfo article) {
        // Read state is looked up by the new article's id before anything else changes; it only
        // affects colors.
        setSkinMode(_readFlagManager.containID(article._id));
        // Releases the previous article's pictures before the row is reused for this one.
        clear();
        _articleBaseInfo = article;
        tvTitle.setText(article._title);
        if(article._recommend == 1){
            ivEditorRecomm.setVisibility(View.VISIBLE);
            tvPubName.setVisibility(View.GONE);
        }else{
            ivEditorRecomm.setVisibility(View.GONE);
            tvPubName.setVisibility(View.VISIBLE);
            tvPubName.setText(article._officialAccountName);
        }

        tvPubTime.setText(TimeUtil.getDataWreadFormat(_articleBaseInfo._publishTime));
        // Loads one list-size picture per picture view, taking image ids in order from _imgList,
        // so the article needs at least as many images as the row has picture views; a three-image
        // row reads indices 0, 1 and 2.
        for (int i = 0; i < ivPics.size(); i++) {
            Picture pic = _picManager.getPicture(Picture.Type.kArticleList,_articleBaseInfo._imgList.get(i)._id);
            ivPics.get(i).setData(pic, ImageView.ScaleType.CENTER_CROP, true);
        }
    }

    @Override
    public Object getTag() {
        return _articleBaseInfo;
    }

    @Override
    public void clear() {
        for (int i = 0; i < ivPics.size(); i++) {
            ivPics.get(i).clear();
        }
    }

    /**
     * The title color depends on both skin mode and read state, while the other views follow the
     * skin mode alone.
     */
    private void setSkinMode(boolean hasRead) {
        if (_appAttrManager.getCurrentSkinMode() == AppAttriManager.SkinModeType.Night) {
            if (hasRead) {
                tvTitle.setTextColor(this.getResources().getColor(
                        R.color.text_color_gray_50));
            } else {
                tvTitle.setTextColor(this.getResources().getColor(
                        R.color.text_color_gray_80));
            }
            ivMoreAction.setImageResource(R.drawable.more_action_night);
            ivEditorRecomm.setImageResource(R.drawable.editor_recomm_night);
            tvPubName.setTextColor(getResources().getColor(
                    R.color.text_color_gray_50));
            tvPubTime.setTextColor(getResources().getColor(
                    R.color.text_color_gray_50));
            linearRoot.setBackgroundResource(R.drawable.item_click_selector_night);
            vDivide.setBackgroundColor(getResources().getColor(
                    R.color.divide_line_night));
        } else {
            if (hasRead) {
                tvTitle.setTextColor(this.getResources().getColor(
                        R.color.text_color_gray_92));
            } else {
                tvTitle.setTextColor(this.getResources().getColor(
                        R.color.text_color_gray_50));
            }
            ivMoreAction.setImageResource(R.drawable.more_action);
            ivEditorRecomm.setImageResource(R.drawable.editor_recomm);
            tvPubName.setTextColor(getResources().getColor(
                    R.color.text_color_gray_92));
            tvPubTime.setTextColor(getResources().getColor(
                    R.color.text_color_gray_92));
            linearRoot.setBackgroundResource(R.drawable.common_item_click_selector);
            vDivide.setBackgroundColor(getResources().getColor(
                    R.color.divide_line_day));
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.ivMoreAction:{
                final float deisty =  AndroidPlatformUtil.getDeviceDensity(_context);
                // Offsets are 5 and 15 density-independent pixels: at density 2.0, with a row
                // bottom of 500 and an icon right edge of 300, bottomMargin is 490 and leftMargin
                // is 330.
                int bottomMargin = getBottom() - getintFromfloat(5*deisty);
                int leftMargin = v.getRight() + getintFromfloat(15 * deisty);
                ActivityHomePage.showNoInterestView(leftMargin, bottomMargin, _articleBaseInfo._id);

            }
            break;

        }
    }

    /**
     * Truncates toward zero, so 7.5 becomes 7.
     */
    private int getintFromfloat(float temp){
        Float nember = new Float(temp);
        return nember.intValue();
    }

}
