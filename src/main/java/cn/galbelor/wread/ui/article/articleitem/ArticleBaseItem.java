/*
 * Base list-row view for one article. The constructor fetches the shared managers, calls the
 * subclass's setLayout to inflate the row, then getViews to look up the common views and, through
 * getPicIvs, the subclass's picture views. setData then colours the row for day or night mode and
 * read state, clears old pictures, and binds the title, publisher or recommendation badge, time
 * and one picture per picture view.
 */
package cn.galbelor.wread.ui.article.articleitem;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.data.Picture;
import cn.cydevex.ui.Clearable;
import cn.cydevex.util.TimeUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.manager.ReadFlagManager;
import cn.galbelor.wread.background.picture.PictureImpl;
import cn.galbelor.wread.background.picture.PictureManager;
import cn.galbelor.wread.ui.widget.PictureView;

import java.util.ArrayList;

/**
 * 文章列表基类子view
 */
public abstract class ArticleBaseItem extends LinearLayout implements
        Clearable {

    protected TextView tvTitle;
    protected TextView tvPubName;
    protected TextView tvPubTime;
    protected LinearLayout linearRoot;
    private View vDivide;
    private ImageView ivEditorRecomm;

    /**
     * Filled by the subclass's getPicIvs. Its size decides how many article images setData loads
     * and clear releases.
     */
    protected ArrayList<PictureView> ivPics = new ArrayList<PictureView>(3);

    private Context _context;

    protected ArticleBaseInfo _articleBaseInfo;

    // 已读文章标记
    private ReadFlagManager _readFlagManager;

    private AppAttriManager _appAttrManager;

    //图片管理
    private PictureManager _picManager;

    protected ArticleBaseItem(Context context) {
        super(context);
        _context = context;

        _readFlagManager = AppInstances.getReadFlagManager();
        _appAttrManager = AppInstances.getAppAttriManager();
        _picManager = AppInstances.getPictureManager();

        // Inflation has to come before getViews, because findViewById only finds children once the
        // layout is inside this view. Both calls run during the base constructor, so subclass
        // overrides must not rely on subclass field initialisers.
        setLayout(context);
        getViews();
    }

    /**
     * 加载布局，在获取view之前调用
     */
    protected abstract void setLayout(Context context);

    /**
     * 获取view，加入集合
     */
    protected void getViews() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvPubName = (TextView) findViewById(R.id.tvPubName);
        tvPubTime = (TextView) findViewById(R.id.tvPubTime);
        linearRoot = (LinearLayout)findViewById(R.id.linearRoot);
        vDivide = findViewById(R.id.vDivide);
        ivEditorRecomm = (ImageView) findViewById(R.id.ivEditorRecomm);

        getPicIvs();
    }

    protected abstract void getPicIvs();

    public void setData(ArticleBaseInfo articleInfo) {
        // Colours are chosen from whether this article's id is in the read set, so a row shows the
        // right shade for each article it binds.
        setSkinMode(_readFlagManager.containID(articleInfo._id));

        // Releases pictures left from any article bound earlier before the new images load.
        clear();

        _articleBaseInfo = articleInfo;

        tvTitle.setText(articleInfo._title);

        // 编辑推荐的文章显示推荐标记，不显示公众号名
        if(articleInfo._recommend == 1){
            ivEditorRecomm.setVisibility(View.VISIBLE);
            tvPubName.setVisibility(View.GONE);
        }else {
            ivEditorRecomm.setVisibility(View.GONE);
            tvPubName.setVisibility(View.VISIBLE);
            tvPubName.setText(articleInfo._officialAccountName);
        }

        tvPubTime.setText(TimeUtil
                .getDateXCFormat(_articleBaseInfo._publishTime));

        // The i-th view gets the i-th entry of _imgList, so the article needs at least as many
        // images as the row has picture views.
        for (int i = 0; i < ivPics.size(); ++i) {
            Picture pic = _picManager.getPicture(PictureImpl.Type.kArticleList, _articleBaseInfo._imgList.get(i)._id);
            ivPics.get(i).setData(pic, ImageView.ScaleType.CENTER_CROP, true);
        }
    }

    /**
     * Returns the bound article instead of a value set with setTag; before setData this is null.
     */
    @Override
    public Object getTag() {
        return _articleBaseInfo;
    }

    /**
     * Only the picture views are cleared; the text fields keep their content.
     */
    @Override
    public void clear() {
        for (int i = 0; i < ivPics.size(); ++i) {
            ivPics.get(i).clear();
        }
    }

    /**
     * 设置日间、夜间主题
     */
    private void setSkinMode(boolean hasRead) {
        // At night, read titles use gray_50 and unread ones gray_80. By day, read titles use
        // gray_92 and unread ones gray_50.
        if (_appAttrManager.getCurrentSkinMode() == AppAttriManager.SkinModeType.Night) {
            //如果是夜间模式
            if (hasRead) {
                tvTitle.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            } else {
                tvTitle.setTextColor(getResources().getColor(R.color.text_color_gray_80));
            }
            ivEditorRecomm.setImageResource(R.drawable.editor_recomm_night);

            tvPubName.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            tvPubTime.setTextColor(getResources().getColor(R.color.text_color_gray_50));

            linearRoot.setBackgroundResource(R.drawable.item_click_selector_night);
            vDivide.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
        } else {
            if (hasRead) {
                tvTitle.setTextColor(getResources().getColor(R.color.text_color_gray_92));
            } else {
                tvTitle.setTextColor(getResources().getColor(R.color.text_color_gray_50));
            }
            ivEditorRecomm.setImageResource(R.drawable.editor_recomm);

            tvPubName.setTextColor(getResources().getColor(R.color.text_color_gray_92));
            tvPubTime.setTextColor(getResources().getColor(R.color.text_color_gray_92));
            linearRoot.setBackgroundResource(R.drawable.common_item_click_selector);
            vDivide.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
        }
    }
}
