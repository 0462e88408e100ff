/*
 * Interface for a loaded article. It exposes metadata, the HTML body, images, publisher info and
 * raw comment arrays for seeding the comment lists. getNewComment with getNewCommentCount, and
 * getHotComment with getMorehot, match the arguments of the init methods of NewCommentList and
 * HotCommentList. Refreshes report back through the listener interfaces.
 */
package cn.galbelor.wread.background.data.article;

import cn.cydevex.data.Picture;
import cn.galbelor.wread.background.data.OfficialAccountBaseInfo;

import java.util.ArrayList;

import org.json.JSONArray;

public interface ArticleDetail {
    public ArrayList<Picture> downloadImgs(Picture.PictureDownloadListener listeners);
    public String getTitle();
    public long getID();
    public long getPublishTime();
    public String getOriginaLink();
    public JSONArray getNewComment();
    public JSONArray getHotComment();
    public OfficialAccountBaseInfo getPubInfo();
    public String getOfficalAccountAvatarSrc();
    public int getNewCommentCount();
    public int getMorehot();
    public String getHtmlBody();

    /**
     * Receives the article itself together with the outcome of updateArticle.
     */
    public static interface GetFinishedListener{
        public void onGetArticleFinished(ArticleDetail article, boolean succ, String errMsg);
    }

    public static interface OnUpdateCommentFinished{
        public void updateCommentFinish(boolean succ, String errMsg);
    }

    public void updateArticle(GetFinishedListener listeners);
    public void updateComments(OnUpdateCommentFinished finish);
    public ArrayList<ArticleImage> getArticleImages();
    public boolean hasFollowThisWriter();
}
