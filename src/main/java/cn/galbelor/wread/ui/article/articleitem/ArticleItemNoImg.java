/*
 * Text-only article row. It inflates the no-image layout into itself and registers no picture
 * views.
 */
package cn.galbelor.wread.ui.article.articleitem;

import android.content.Context;
import android.view.LayoutInflater;

import cn.galbelor.wread.R;

/**
 * 文章列表单个item view 无图
 */
public class ArticleItemNoImg extends ArticleBaseItem {

    public ArticleItemNoImg(Context context) {
        super(context);
    }

    @Override
    protected void setLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_article_item_no_img, this);
    }

    /**
     * Left empty so ivPics stays empty and the base class's picture loop and clear do nothing.
     */
    @Override
    protected void getPicIvs() {

    }
}
