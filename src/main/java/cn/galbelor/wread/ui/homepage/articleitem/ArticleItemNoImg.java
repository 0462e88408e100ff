/*
 * Article row with no pictures: it inflates the no-image layout into itself and leaves the picture
 * list empty, so setData loads no images.
 */
package cn.galbelor.wread.ui.homepage.articleitem;

import android.content.Context;
import android.view.LayoutInflater;

import cn.galbelor.wread.R;

public class ArticleItemNoImg extends ArticleBaseItem {

    public ArticleItemNoImg(Context context) {
        super(context);
    }

    @Override
    protected void setLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_article_item_no_img, this);
    }

    @Override
    protected void getPicIvs() {
        //do nothing
    }
}
