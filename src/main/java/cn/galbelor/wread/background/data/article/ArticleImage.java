/*
 * Wraps one article image URL and resolves it to a Picture through the shared picture manager each
 * time getPicture is called.
 */
package cn.galbelor.wread.background.data.article;

import cn.cydevex.data.Picture;
import cn.galbelor.wread.background.AppInstances;

public class ArticleImage {
    private String mUrl;

    public ArticleImage(String url) {
        mUrl = url;
    }

    public Picture getPicture(){
        return AppInstances.getPictureManager().getPicture(mUrl);
    }

    public String url() {
        return mUrl;
    }
}
