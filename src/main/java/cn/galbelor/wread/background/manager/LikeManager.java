/*
 * Keeps an in-memory set of liked comment IDs and mirrors it to user preferences as one
 * dash-joined string. The constructor loads the set, and each addition rewrites the whole string
 * at once.
 */
package cn.galbelor.wread.background.manager;

import android.content.SharedPreferences;

import cn.galbelor.wread.background.AppInstances;

import java.util.HashSet;

/**
 * 管理用户已赞过的评论
 */
public class LikeManager {

    private final String LIKE_KEY = "likeKey";
    /**
     * A HashSet, so adding an ID that is already liked changes nothing, though it still triggers a
     * save.
     */
    private HashSet<Long> likeCommentIDs = new HashSet<>();
    private SharedPreferences spref;

    public LikeManager() {
        spref = AppInstances.getUserPreference();
        loadFromDB();
    }

    private void loadFromDB() {
        String idStr = spref.getString(LIKE_KEY, null);
        if (idStr != null) {
            // The saved form ends with a dash, e.g. "12-34-"; split drops the trailing empty piece
            // and yields ["12","34"].
            String[] idArray = idStr.split("-");
            for (String id : idArray) {
                likeCommentIDs.add(Long.parseLong(id));
            }
        }
    }

    public void addID(long id) {
        likeCommentIDs.add(id);
        saveToDB();
    }

    public boolean containID(long id) {
        return likeCommentIDs.contains(id);
    }

    private void saveToDB() {
        StringBuilder builder = new StringBuilder();
        for (long commentID : likeCommentIDs) {
            builder.append(commentID).append("-");
        }
        // commit writes synchronously on the calling thread.
        spref.edit().putString(LIKE_KEY, builder.toString()).commit();
    }
}
