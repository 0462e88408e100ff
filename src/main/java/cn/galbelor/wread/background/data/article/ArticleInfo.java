/*
 * Describes one article's status: its base info, publisher, like and comment counts and whether
 * the user liked it, with update() refreshing these and notifying one listener when done.
 */
package cn.galbelor.wread.background.data.article;

import cn.galbelor.wread.background.data.PubAccountBaseInfo;

/**
 * 单条文章的状态信息
 */
public interface ArticleInfo {

    public ArticleBaseInfo getArticleBaseInfo();
    public PubAccountBaseInfo getPubInfo();
    public int getLikedCount();
    public void setLikedCount(int count);
    public int getCommentCount();
    public boolean beLiked();

    public void update();

    public void registerOnGetArticleInfoListener(OnGetArticleInfoListener l);
    public void unregisterOnGetArticleInfoListener();

    public interface OnGetArticleInfoListener {
        public void onGetArticleFinished(boolean isSucc, String errorMsg);
    }
}
