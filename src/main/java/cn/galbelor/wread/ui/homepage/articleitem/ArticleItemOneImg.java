/*
 * Article row with one picture: it inflates the one-image layout into itself and registers its
 * single picture view, so setData loads only the article's first image.
 */
package cn.galbelor.wread.ui.homepage.articleitem;

import android.content.Context;
import android.view.LayoutInflater;

import cn.galbelor.wread.R;
import cn.galbelor.wread.ui.widget.PictureView;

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
        ivPics.add((PictureView) findViewById(R.id.ivPic1));
    }
}
