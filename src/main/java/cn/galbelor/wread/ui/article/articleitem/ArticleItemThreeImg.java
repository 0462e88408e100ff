/*
 * Article row with three pictures, inflating the three-image layout and registering its three
 * picture views in order.
 */
package cn.galbelor.wread.ui.article.articleitem;

import android.content.Context;
import android.view.LayoutInflater;

import cn.galbelor.wread.R;
import cn.galbelor.wread.ui.widget.PictureView;

/**
 * 文章列表单个item view 三张图
 */
public class ArticleItemThreeImg extends ArticleBaseItem {

    public ArticleItemThreeImg(Context context) {
        super(context);
    }

    @Override
    protected void setLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_article_item_three_img, this);
    }

    @Override
    protected void getPicIvs() {
        // Adding order sets the mapping: ivPic_0, ivPic_1 and ivPic_2 show images 0, 1 and 2 of
        // the article, so it needs at least three.
        ivPics.add((PictureView)findViewById(R.id.ivPic_0));
        ivPics.add((PictureView)findViewById(R.id.ivPic_1));
        ivPics.add((PictureView)findViewById(R.id.ivPic_2));
    }
}
