/*
 * Article row with a single picture, inflating the one-image layout and registering its one
 * picture view.
 */
package cn.galbelor.wread.ui.article.articleitem;

import android.content.Context;
import android.view.LayoutInflater;

import cn.galbelor.wread.R;
import cn.galbelor.wread.ui.widget.PictureView;

/**
 * 文章列表单个item view 一张图
 */
public class ArticleItemOneImg extends ArticleBaseItem {

    public ArticleItemOneImg(Context context) {
        super(context);
    }

    @Override
    protected void setLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_article_item_one_img, this);
    }

    @Override
    protected void getPicIvs() {
        // The layout must contain ivPic1; setData fills it from the article's first image.
        ivPics.add((PictureView)findViewById(R.id.ivPic1));
    }
}
