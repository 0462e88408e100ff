/*
 * Article row with three pictures: it inflates the three-image layout into itself and registers
 * three picture views, so setData loads the article's first three images into them.
 */
package cn.galbelor.wread.ui.homepage.articleitem;

import android.content.Context;
import android.view.LayoutInflater;

import cn.galbelor.wread.R;
import cn.galbelor.wread.ui.widget.PictureView;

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
        // The order of adding decides which image index each view shows: ivPic_0 gets index 0, and
        // so on.
        ivPics.add((PictureView) findViewById(R.id.ivPic_0));
        ivPics.add((PictureView) findViewById(R.id.ivPic_1));
        ivPics.add((PictureView) findViewById(R.id.ivPic_2));
    }
}
