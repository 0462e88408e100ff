/*
 * Lists the screens from which a public account was reached, and maps each one to a lowercase tag
 * string for reporting.
 */
package cn.galbelor.wread.background.data;

public enum PubAccountFrom {
    kOther,
    kRecommend,// 发现 -> 精选
    kHot,// 发现 -> 热门
    kCategory,// 发现 -> 分类
    kGuide,// 引导流程
    kSearch,// 搜索
    kProfile,// 公众号主页
    kArticle,// 文章列表
    kSubscribed,// 我订阅的
    kImport, // 微信导入
    kRank,// 发现 -> 排行榜
    kTopic; // 发现 -> 话题页

    /**
     * These fields belong to the enum constant itself, so each value set here is shared by every
     * holder of that constant across the app.
     */
    public String searchKey;

    public long topicId;

    public String rankType;

    /**
     * This is a static helper, not an override, so calling name() or toString() on a constant
     * still gives names such as "kHot". Both null and kOther give "other", e.g. toString(null)
     * returns "other".
     */
    public static String toString(PubAccountFrom from) {
        if (from != null) {
            switch (from) {
                case kRecommend:
                    return "recommend";
                case kHot:
                    return "hot";
                case kCategory:
                    return "category";
                case kGuide:
                    return "guide";
                case kSearch:
                    return "search";
                case kProfile:
                    return "profile";
                case kArticle:
                    return "article";
                case kSubscribed:
                    return "subscribed";
                case kImport:
                    return "import";
                case kRank:
                    return "rank";
                case kTopic:
                    return "topic";
                /* 以下情况都返回“other” */
                case kOther:
                default:
                    break;
            }
        }
        return "other";
    }
}
