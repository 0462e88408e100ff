/*
 * Central point for request addresses and common request fields. urlWithSuffix joins endpoint
 * paths to a host taken from the analytics SDK's online parameter "server", falling back to a
 * default. getDownloadUrl builds file URLs the same way from "file_server". fillHeaderInfo adds
 * app version, device type, device id, network type, user id, channel, timestamp and token to a
 * request body, and post combines that step with starting a PostTask. Hosts are looked up on every
 * call, so a changed online parameter applies to the next request.
 */
package cn.galbelor.wread.background.utils;

import android.text.TextUtils;

import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.Util;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器配置
 */
public class ServerHelper {

    // 默认域名地址
    private static final String kDefaultServer = "m.app.example";
    // 默认文件服务器地址
    private static final String kDefaultFileServer = "file.app.example";
    /**
     * These keys are looked up in the online parameters and override the two default hosts when
     * set.
     */
    private static final String kKeyServer = "server";
    private static final String kKeyFileServer = "file_server";
    // 文章分享地址
    public static final String kShareUrl = ("http://s.app.example/");
    // 主页地址
    public final static String kHomepageUrl = "http://home.app.example/";

    // 设备类型
    private static final int kDeviceType = 0;
    // 获取随机数
    public static final String kNonce = "/account/nonce";
    // 登录
    public static final String kLogin = "/account/login";
    // 鉴权
    public static final String kAuth = "/account/auth";
    // 手机号码注册
    public static final String kPhoneRegister = "/account/register";
    // 匿名注册
    public static final String kGuestRegister = "/account/register_guest";
    // 热榜
    public static final String kHotList = "/rank/hot";
    // 最新热榜
    public static final String kNewHotList = "/rank/newhot";
    // 今日列表
    public static final String kTodayList = "/rank/today";
    // 本周列表
    public static final String kWakenList = "/rank/week";
    // 增量更新列表
    public static final String kCheckSubscribeUpdate = "/index/check_update";
    // 个性化推荐
    public static final String kInterestRecommend = "/index/interest_recommend";
    // 不喜欢文章
    public static final String kDisLikeArticle = "/index/diskie";
    // 公众号文章列表
    public static final String kOfficalAccountArticle = "/pubaccount/articles";
    // 订阅的文章列表
    public static final String kSubscribedArticlesNew = "/subscribe/new_subscribe";
    // 公众号信息
    public static final String kPubAccountDetail = "/pubaccount/detail";
    // 订阅
    public static final String kFollow = "/pubaccount/subscribe";
    // 反订阅
    public static final String kUnFollow = "/pubaccount/unsubscribe";
    // 收藏, 取消收藏
    public static final String kFavourite = "/article/favor";
    // 取消收藏
    public static final String kDelFavourite = "/my/delfavors";
    // 推荐列表
    public static final String kRecommendAlbumList = "/album/recommendlist";

    // 发表评论
    public static final String kPostComment = "/article/post_review";
    // 回复评论
    public static final String kReplyComment = "/article/reply_review";
    // 新评论
    public static final String kNewComment = "/article/new_reviews";
    // 热评
    public static final String kHotComment = "/article/hot_reviews";
    // 赞评论
    public static final String kLikeComment = "/article/like_review";
    // 删除评论
    public static final String kDeleteComment = "/article/del_review";
    // 众包申请
    public static final String kAccountSubmit = "/pubaccount/submit";
    // 绑定信息
    public static final String kBindClientID = "/bind/bind_clientid";
    // 取消绑定
    public static final String kUnbindClientID = "/bind/unbind_clientid";

    // Discover Fragment 分类列表
    public static final String kDiscoverCategory = "/static/images/cate/";
    // Discover Fragment 分类列表 rank 0
    public static final String kDiscoverCategoryList = "/discover/catelist";
    // Discover Fragment 推荐
    public static final String kDiscoverRecommendList = "/discover/recommend";
    // 手动订阅
    public static final String kManualSubscribe = "/pubaccount/manual_subscribe";
    // 获取单个文章列表
    public static final String kCategoryByIdList = "/discover/pubactlist";

    // 图片缓存
    public static final String kCacheGetArticleImageUrls = "/cache/get_article_image_urls";


    // 头像下载URL
    public static final String kDownloadAvatar = "/account/avatar/id/";
    // 公众号头像下载URL
    public static final String kDownloadPubAvatar = "/pubaccount/avatar/id/";
    // 文章图片下载URL
    public static final String kDownloadArticlePic = "/img/article/id/";
    // 文章详情页
    public static final String kGetArticleDetail = "/article/detail";
    // 在线参数配置
    public static final String kOnlineConfig = "/config/get";

    // 获取验证码 注册
    public static final String kGetVertifyCodeRegisterType = "/verifycode/register";
    // 获取验证码 找回密码
    public static final String kGetVertifyCodeFindPasswordType = "/verifycode/password";
    // 获取验证码 修改手机号码
    public static final String kGetVertifyCodeModifyPhoneNumber = "/verifycode/update_phone";
    // 上传阅读属性
    public static final String kReadAttrUpload = "/stat/report";
    // 找回密码
    public static final String kFindPassword = "/account/reset_password";

    // 修改密码
    public static final String kModifyPassword = "/account/update_password";
    // 修改手机号码
    public static final String kModifyPhoneNumber = "/account/update_phone";
    // 修改昵称
    public static final String kModifyNickName = "/account/update_name";
    // 设置头像
    public static final String kSetAvatar = "/account/set_avatar";
    // 上传用户信息
    public static final String kReportUserInfo = "/stat/report_user_info";
    // 更新会员信息
    public static final String kUpdateMemberInfo = "/account/member_info";
    // 搜索补全
    public static final String kSearchSuggest = "/search/suggest";
    // 根据关键字获取公众号搜索列表
    public static final String kSearchList = "/search/pubaccount";
    // 获取搜索结果页面url
    public static final String kGetSearchUrl = "/wread/s/account/searchurl";
    // 解析搜索结果页面
    public static final String kParseSearchResult = "/wread/s/account/search";
    // 向服务器发送第三方登录返回的user信息
    public static final String kOpenLogin = "/s/user/account/openlogin";

    // 他人个人中心
    public static final String kMemberInfo = "/user/profile";
    // 他人个人收藏夹
    public static final String kMemberFavourite = "/user/favors";
    // 他人个人关注列表
    public static final String kMemberFollow = "/user/subscribe";
    // 我的关注列表
    public static final String kMyFollow = "/my/subscribe";
    // 我的收藏列表
    public static final String kMyFavourites = "/my/favors";
    // 检查更新
    public static final String kCheckUpdate = "/setting/check_android_update";
    // 排行榜新手指南 - 公众号
    public static final String kPubGuide = "/pubaccount/guide";

    //免责声明
    public static final String kDisclaimerIntroduce = "http://home.app.example/help/disclaimer.html";
    //导入公众介绍
    public static final String kImportOfficialAccountIntroduce = "http://home.app.example/help/import/android.html";
    //上传公众号
    public static final String kUploadOfficialAccount = "/weixin/import";
    //上传公众号图片
    public static final String kUploadOfficialAccountPic = "/weixin/upload_image";

    // 下载URL
    public static String getDownloadUrl(String serverUrl, long objId,
                                        String size) {
        String url = "http://" + fileServerAddr() + serverUrl + objId;
        // The size suffix is appended only when non-empty, as given, with no separator; null or
        // empty leaves the plain URL.
        if (!TextUtils.isEmpty(size)) {
            url += size;
        }

        return url;
    }

    /**
     * Holds the cached version name, read on the first header fill and reused afterwards.
     */
    private static String appVersion = null;

    public static void fillHeaderInfo(JSONObject dest) {
        if (appVersion == null) {
            appVersion = Util.getAppVersionName(AppController.instance());
        }
        // Network type is sent as 1 for Wi-Fi and 2 in every other case.
        boolean isWifi = cn.cydevex.netlib.Util.isWifiConnected(AppController
                .instance());
        // Fields are written into the caller's object and overwrite same-named keys; a
        // JSONException is swallowed, so any fields after the failing put are skipped.
        try {
            dest.put("h_av", appVersion);
            dest.put("h_dt", kDeviceType);
            dest.put("h_did", AppController.instance().deviceID());
            dest.put("h_nt", isWifi ? 1 : 2);
            // h_m and token come from the account current at call time, so a request built before
            // login or registration carries the previous identity.
            dest.put("h_m", AppInstances.getAccount().getUserId());
            // 添加渠道号
            dest.put("h_ch", AppController.instance().packageChannel());
            // h_ts is the current time in milliseconds.
            dest.put("h_ts", System.currentTimeMillis());

            dest.put("token", AppInstances.getAccount().getToken());

        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * 填好头信息并执行POST请求, 返回任务(可用于取消)
     */
    public static HttpTask post(String suffix, JSONObject body, HttpTask.Listener l) {
        // The header fill changes the given body in place before it is sent.
        fillHeaderInfo(body);
        // Returns the executing task so callers can keep it to detect an in-flight request or to
        // cancel it.
        return new PostTask(urlWithSuffix(suffix), AppInstances.getHttpEngine(), body, l).execute();
    }

    /**
     * 分享地址前缀, 以"/"结尾
     */
    public static String getShareUrlPrefix() {
        // The prefix ends with "/", so callers append a path without adding a separator.
        return kShareUrl;
    }

    /**
     * 带后缀的url
     */
    public static String urlWithSuffix(String suffix) {
        return "http://" + serverAddress() + suffix;
    }

    /**
     * 获取域名地址，优先使用友盟配置的地址
     */
    private static String serverAddress() {
        // An empty or missing online value falls back to kDefaultServer.
        String addr = MobclickAgent.getConfigParams(AppController.instance(), kKeyServer);
        if (TextUtils.isEmpty(addr)) {
            addr = kDefaultServer;
        }

        return addr;
    }

    /**
     * 获取文件服务器地址
     */
    private static String fileServerAddr() {
        // Uses the same fallback rule as serverAddress, with the file server key and default.
        String addr = MobclickAgent.getConfigParams(AppController.instance(), kKeyFileServer);
        if (TextUtils.isEmpty(addr)) {
            addr = kDefaultFileServer;
        }

        return addr;
    }
}
