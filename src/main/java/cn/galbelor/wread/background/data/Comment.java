/*
 * Holds one comment parsed from a server JSON object. The constructor fills every field with optX
 * reads, so missing keys become 0 or an empty string instead of throwing.
 */
package cn.galbelor.wread.background.data;

import org.json.JSONObject;

/**
 * 一条评论. 字段: id, mid(作者), mname, mavatar(头像图片id), review(内容), ct(秒), likes,
 * 被回复的评论: sname, sreview (可为空).
 */
public class Comment {
    public long _id;
    public long _writerID;
    public String _writerName;
    public long _writerAvatarID;
    public String _commentContent;
    // 毫秒
    public long _publishTime;
    public int _likeCount;
    public String _sourceCommentName;
    public String _sourceCommentContent;

    public Comment(JSONObject o) {
        _id = o.optLong("id");
        _writerID = o.optLong("mid");
        _writerName = o.optString("mname");
        _writerAvatarID = o.optLong("mavatar");
        _commentContent = o.optString("review");
        // The server sends seconds, converted here to milliseconds; for example, ct 1500 becomes
        // 1500000.
        _publishTime = o.optLong("ct") * 1000;
        _likeCount = o.optInt("likes");
        // When the comment is not a reply these keys are absent, and optString yields empty
        // strings rather than null.
        _sourceCommentName = o.optString("sname");
        _sourceCommentContent = o.optString("sreview");
    }
}
