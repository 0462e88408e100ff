/*
 * Holds the event keys and attribute texts for usage analytics, and sends one event at a time to
 * the Umeng MobclickAgent. A report pairs a key, normally a kEvent constant, with an optional
 * value, normally a kTag constant. reportEvent sends the key alone when the value is empty.
 * Otherwise it wraps the value in a one-entry map under "tag". That map is one static instance
 * shared by every call, so reportEvent fills and sends it in a single step and keeps no data
 * between calls.
 */
package cn.galbelor.wread.background.utils;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Every member is static, so callers use the constants and reportEvent directly and need no
 * instance.
 */
public class UMAnalyticsHelper {

    // 页面进入、账号与个人信息
    public static final String kTagPageEnter = "页面进入";
    public static final String kTagMyAccountChangePasswordEnter = "修改密码界面页面进入事件";
    public static final String kTagMyAccountChangePassword = "“修改密码”点击事件";
    public static final String kTagMyAccountChangePasswordFinish = "修改密码界面“确定”按钮点击事件";
    public static final String kTagMyAccountPhone = "“手机号”点击事件";
    public static final String kTagMyAccountEnter = "我的账号页面进入事件";
    /**
     * Tags are not unique: this text equals kTagSettingEnter, kTagSubjectDetailEnter,
     * kTagMyProfileEnter and kTagOtherProfileEnter, and kTagPageEnter equals kTagPageIn. A tag
     * therefore identifies an action only together with the event key it is reported under.
     */
    public static final String kTagMyInfoEnter = "页面进入事件";
    public static final String kTagMyInfoNickname = "“昵称”点击事件";
    public static final String kTagMyInfoNicknameEnter = "设置名称页面进入事件";
    public static final String kTagMyInfoNicknameFinish = "设置名称点击“完成”事件";
    public static final String kTagMyInfoAvatar = "“头像”点击事件";
    public static final String kTagMyInfoAvatarFromCamera = "选择头像“拍照”操作点击事件";
    public static final String kTagMyInfoAvatarFromPhoto = "选择头像“从手机相册选择”点击事件";

    // 设置
    public static final String kTagSettingEnter = "页面进入事件";
    public static final String kTagSettingLogout = "“退出登录”点击事件";
    public static final String kTagSettingLogoutYes = "退出登录控件“确定”点击事件";
    public static final String kTagSettingLogoutNo = "退出登录控件“取消”点击事件";
    public static final String kTagSettingUpdateYes = "检查更新控件——“确定”点击事件";
    public static final String kTagSettingUpdateNo = "检查更新控件——“取消”点击事件";
    public static final String kTagSettingCheckUpdate = "“检查更新”点击事件";
    public static final String kTagSettingEvaluation = "“给个好评”点击事件";
    public static final String kTagSettingPushNotifyOpen = "推送通知打开";
    public static final String kTagSettingPushNotifyClose = "推送通知关闭";
    public static final String kTagSettingClickClearCache = "点击 清理缓存 事件";

    // 上拉刷新
    public static final String kTagPushRefresh = "上拉刷新事件";

    // 标记已读
    public static final String kTagMarkAllRead = "标记全部文章已读";
    public static final String kTagMarkGroupRead = "标记分组文章已读";

    // 点击文章item
    public static final String kTagClickItem = "文章列表点击";
    public static final String kTagClickSearch = "搜索按钮点击事件";

    // 文章详情
    public static final String kEventArticleDetail = "original_article_detail";
    public static final String kTagArticleDetailClickShare = "分享按钮点击";
    public static final String kTagArticleDetailCollection = "收藏按钮点击";
    public static final String kTagArticleDetailUnCollection = "取消收藏按钮点击";
    public static final String kTagArticleDetailClickPub = "公众号点击";
    public static final String kTagArticleDetailClickExtraShare = "其他分享按钮点击";
    public static final String kTagArticleDetailClickCopy = "网址复制";
    public static final String kTagArticleDetailClickUrl = "网址点击";
    public static final String kTagArticleDetailOpenBrowser = "点击在浏览器中打开";
    public static final String kTagArticleDetailPageIn = "页面进入";
    public static final String kTagArticleDetailNightOn = "夜间模式开启";
    public static final String kTagArticleDetailNightOff = "夜间模式关闭";
    public static final String kTagArticleDetailSmallFont = "小字号";
    public static final String kTagArticleDetailMiddle = "中字号";
    public static final String kTagArticleDetailBig = "大字号";
    public static final String kTagArticleDetailHuge = "超大字号";
    public static final String kTagArticleDetailFontZoomClick = "字体调整按钮点击";

    // 公众号列表
    public static final String kEventSubjectlist = "pubaccount_list";
    public static final String kTagSubjectlistSubjectEnter = "“公众号” 列表点击事件";

    // 公众号详情页
    public static final String kEventSubjectDetail = "pubaccount_detail";
    public static final String kTagSubjectDetailEnter = "页面进入事件";
    public static final String kTagSubjectDetailSubscription = "“订阅”点击事件";
    public static final String kTagSubjectDetailArticleEnter = "“文章”点击事件";
    public static final String kTagSubjectDetailSubscribed = "“已订阅”点击事件";
    public static final String kTagSubjectDetailUnSubscription = "“取消订阅”点击事件";
    public static final String kTagSubjectDetailPullUp = "文章列表上拉刷新事件";
    public static final String kTagSubjectDetailShareButton = "“分享按钮”点击事件";

    // 专题
    public static final String kEventTopic = "topic";
    /**
     * This is a format template with a %s placeholder. reportEvent does no formatting, so the
     * caller must fill it first, as in String.format(kTagTopicEnter, name). Otherwise the literal
     * %s is what gets reported.
     */
    public static final String kTagTopicEnter = "专题 %s 进入";
    public static final String kTagTopicShare = "专题 %s 分享";

    // 推荐公众号
    public static final String kEventRecommendPubAccount = "recommend_pubaccount";
    public static final String kTagRecommendPubAccountFromDiscovery = "推荐公众号页面进入事件_从发现";
    public static final String kTagRecommendPubAccountFromPubAccount = "推荐公众号页面进入事件_从公众号详情";
    public static final String kTagRecommendPubAccountFromTopic = "推荐公众号页面进入事件_从专题";

    public static final String kTagRecommendClickMore = "查看更多公众号  点击事件";
    /**
     * The leading space is part of the reported value. TextUtils.isEmpty checks only for null or
     * zero length, so this text takes the attribute branch of reportEvent like any other tag.
     */
    public static final String kTagRecommendClickAdd = " + 号 点击事件";

    // 搜索
    public static final String kTagRecommendPubAccountSelectSearchResult = "搜索结果页 选择公众号事件";
    public static final String kTagRecommendPubAccountToSelectPubAccount = "选择公众号 操作点击事件";

    // 推荐详情
    public static final String kEventRecommendDetail = "recommend_detail";
    public static final String kEventRecommend = "recommend";
    public static final String kTagRecommendDetailPageIn = "推荐详情 页面进入事件";
    public static final String kTagRecommendDetailSubscribe = "推荐详情 订阅点击事件";
    public static final String kTagRecommendDetailSubscribeCancel = "推荐详情 取消订阅 点击事件";
    public static final String kTagRecommendDetailClickShare = "推荐详情右上角 分享 点击事件";

    // 公众号引导页
    public static final String kEventGuide = "guide_for_user";
    public static final String kTagGuidePageIn = "页面进入";
    public static final String kTagGuideScrollBottom = "滑动到底部";
    public static final String kTagGuideUnSelect = "公众号取消勾选事件";
    public static final String kTagGuideSelect = "公众号勾选事件";
    public static final String kTagGuideNoSelectSubscribe = "无勾选 订阅 按钮点击";
    public static final String kTagGuideHasSelectSubscribe = "有勾选 订阅 按钮点击";
    public static final String kTagGuideBackNoSelect = "无勾选,按BACK键";
    public static final String kTagGuideBackHasSelect = "有勾选,按BACK键";
    public static final String kTagGuideSkip = "跳过 按钮点击";

    // 已订阅的公众号
    public static final String kEventSubscribedAccounts = "subscribed_accounts";
    public static final String kTagSubscribedAccountsClickAccount = "点击公众号";
    public static final String kTagSubscribedAccountsLongClickAccount = "长按公众号";
    public static final String kTagSubscribedAccountsCancelSubscribe = "取消订阅";

    // 订阅推送
    public static final String kEventSubscribeUpdate = "subscribed_update";
    public static final String kTagSubscribeUpdateUpdateNotify = "更新通知栏";
    public static final String kTagSubscribeUpdateShowNotify = "展示通知栏";
    public static final String kTagSubscribeUpdateClickNotify = "点击通知栏";

    // 导入公众号
    public static final String kEventImport = "import";
    public static final String kTagImportAlertEnter = "导入公众号页面进入_从弹窗";
    public static final String kTagImportMyEnter = "导入公众号页面进入_从我的";
    public static final String kTagImportProgressEnter = "导入处理页面进入";
    public static final String kTagImportClickUploadPic = "上传截图按钮点击";
    public static final String kTagImportUploadFail = "上传截图失败";
    public static final String kTagImportQueryRecognizeFail = "查询识别结果失败";
    public static final String kTagImportNoResult = "导入无结果";
    public static final String kTagImportCancel = "取消导入";


    // 切换手机号
    public static final String kEventChangePhoneFlow = "change_phone_flow";
    public static final String kTagChangePhoneFlow1Enter = "输入手机号页面页面进入事件";
    public static final String kTagChangePhoneFlow1Next = "输入手机号页面“下一步”点击事件";
    public static final String kTagChangePhoneFlow2Enter = "输入验证码页面进入事件";
    public static final String kTagChangePhoneFlow2Resend = "输入验证码页面“重新发送”按钮点击事件";
    public static final String kTagChangePhoneFlow2Finish = "输入验证码页面“完成”按钮点击事件";

    // 注册
    public static final String kEventRegisterFlow = "register_flow";
    public static final String kTagRegisterFlow1Enter = "输入手机号页面页面进入事件";
    public static final String kTagRegisterFlow1Next = "输入手机号页面“下一步”点击事件";
    public static final String kTagRegisterFlow2Enter = "输入验证码页面进入事件";
    public static final String kTagRegisterFlow2Resend = "输入验证码页面“重新发送”按钮点击事件";
    public static final String kTagRegisterFlow2Next = "输入验证码页面“下一步”按钮点击事件";
    public static final String kTagRegisterFlow3Enter = "注册完成页面页面进入事件";
    public static final String kTagRegisterFlow3Finish = "注册完成页面“注册”按钮 点击事件";
    public static final String kTagRegisterFlow3Avatar = "注册完成页面“选择头像”点击事件";
    public static final String kTagRegisterFlow3AvatarFromCamera = "选择头像“拍照操作”点击事件";
    public static final String kTagRegisterFlow3AvatarFromPhoto = "选择头像“从手机相册选择”点击事件";

    // 重置密码
    public static final String kEventResetPasswordFlow = "register_flow";
    public static final String kTagResetPasswordFlow1Enter = "输入手机号页面页面进入事件";
    public static final String kTagResetPasswordFlow1Next = "输入手机号页面“下一步”点击事件";
    public static final String kTagResetPasswordFlow2Enter = "输入验证码页面进入事件";
    public static final String kTagResetPasswordFlow2Resend = "输入验证码页面“重新发送”按钮点击事件";
    public static final String kTagResetPasswordFlow2Next = "输入验证码页面“下一步”按钮点击事件";
    public static final String kTagResetPasswordFlow3Enter = "设置新密码页面页面进入事件";
    public static final String kTagResetPasswordFlow3Finish = "设置新密码页面“确定”按钮 点击事件";

    // 我的
    public static final String kEventMyProfile = "my_profile";
    public static final String kTagMyProfileEnter = "页面进入事件";
    public static final String kTagMyProfileLogin = "“登录后可同步你的订阅” 点击事件（未登录状态）";
    public static final String kTagMyProfileMyInfo = "“个人信息”点击事件（登录状态）";
    public static final String kTagMyProfileNightOn = "夜间模式开启";
    public static final String kTagMyProfileNightOff = "夜间模式关闭";
    public static final String kTagMyProfileCacheOn = "WIFI下自动缓存打开";
    public static final String kTagMyProfileCacheOff = "WIFI下自动缓存关闭";
    public static final String kTagMyProfileSetting = "“设置”按钮点击事件";
    public static final String kTagMyProfileFeedback = "“意见反馈”点击事件";
    public static final String kTagMyProfileMyCollection = "“我的收藏”点击事件";
    public static final String kTagMyProfileMySubscribeEnter = "我的订阅页面_进入事件";
    public static final String kTagMyProfileMySubscribePubaccountClick = "我的订阅页面_列表点击事件";

    // 分组
    public static final String kEventGroup = "group";
    public static final String kTagGroupAddPubAccount = "添加公众号点击事件_分组无公众号时";
    public static final String kTagGroupClickDeletePubAccount = "分组内_删除公众号事件(真正删除为准)";
    public static final String kTagGroupClickReducePubAccount = "分组内_移出公众号点击事件";
    public static final String kTagGroupClickAddPubAccount = "分组内_添加公众号 点击事件";

    public static final String kTagGroupClickSpecialFocus = "分组控件_特别关注 点击事件";
    public static final String kTagGroupClickOtherGroup = "分组控件_分组点击事件（除 全部 和 特别关注外的其他分组都算）";

    public static final String kTagGroupClickGroup = "管理分组页面_分组点击事件";
    public static final String kTagGroupClickNoGroup = "管理分组页面_未分组点击事件";
    public static final String kTagGroupExpandList = "展开分组事件";
    public static final String kTagGroupCheckPubAccount = "添加公众号页面_公众号勾选事件";
    public static final String kTagGroupCreateGroup = "新建分组事件";
    public static final String kTagGroupModifyGroupName = "修改分组名称事件（打开修改分组名称页面就算）";
    public static final String kTagGroupDeleteGroup = "删除分组事件";
    public static final String kTagGroupClickManagerGroup = "管理分组点击事件";

    // 个人信息、账号、设置
    public static final String kEventMyInfo = "my_info";
    public static final String kEventMyAccount = "my_account";
    public static final String kEventSetting = "setting";
    public static final String kTagSettingWwanEnter = "移动网络图片设置页面进入事件";
    public static final String kTagSettingWwanNoImage = "“无图”点击事件";
    public static final String kTagSettingWwanSmallImage = "“小图”点击事件";
    public static final String kTagSettingWwanBigImage = "“大图”点击事件";

    // 收藏夹
    public static final String kTagMyProfileMyCollectionEnter = "我的收藏页面_进入事件";
    public static final String kTagMyProfileMyCollectionArticleClick = "我的收藏页面_列表点击事件";
    public static final String kTagMyProfileMyCollectionDeleteClick = "我的收藏页面_点击删除";

    // 订阅文章
    public static final String kEventSubscribeArticle = "subscribed_article";
    public static final String kTagPageIn = "页面进入";

    // 他的首页
    public static final String kEventOtherProfile = "other_profile";
    public static final String kTagOtherProfileEnter = "页面进入事件";
    public static final String kTagOtherProfileOtherSubscribe = "“他的订阅”点击事件";
    public static final String kTagOtherProfileOtherCollection = "“他的收藏”点击事件";

    // 发现
    public static final String kEventDiscoveryRecommend = "discovery_new_recommend";
    public static final String kEventDiscoveryHot = "discovery_hot_new";
    public static final String kEventDiscoveryRank = "discovery_rank_new";
    public static final String kEventDiscoveryCategory = "discovery_category_new";

    /**
     * These are templates like the topic tags, with the name filled in by the caller. For example,
     * formatting with "X" reports "X 进入" or "X 分享".
     */
    public static final String kTagDiscoveryRankEnter = "%s 进入";
    public static final String kTagDiscoveryRankShare = "%s 分享";

    /**
     * Here the placeholder sits inside the text, so the formatted value is the category name with
     * fixed words on both sides.
     */
    public static final String kTagDiscoveryCategoryClickSub = "分类%s点击事件";

    // 发现页的搜索
    public static final String kEventDiscoverySearch = "discovery_search";
    public static final String kTagDiscoverySearchEnter = "发现页面点击搜索按钮事件";
    public static final String kTagDiscoverySearchSearch = "搜索页面点击搜索按钮事件";
    public static final String kTagDiscoverySearchSubjectEnter = "搜索结果页列表点击事件";
    public static final String kTagDiscoverySearchByKeyboard = "键盘右下角搜索按钮";
    public static final String kTagDiscoverySearchClickFirstItem = "第一项搜索建议点击";
    public static final String kTagDiscoverySearchSubmitSubject = "提交公众号页面“提交”按钮点击事件";

    /**
     * Sends one analytics event with key as its event id. A null or empty value produces an event
     * with no attributes; any other value produces a single attribute "tag" holding that value.
     * For example, reportEvent(ctx, kEventTopic, String.format(kTagTopicShare, "A")) sends event
     * "topic" with {tag: "专题 A 分享"}. ctx and key are passed on to MobclickAgent without checks.
     */
    public static void reportEvent(Context ctx, String key, String value) {
        // Null and "" both take this branch. Passing no tag therefore records a bare count of the
        // key, not an attribute with an empty value.
        if (TextUtils.isEmpty(value)) {
            MobclickAgent.onEvent(ctx, key);
        } else {
            // The map is shared by all calls, so it is emptied before each use. After this line it
            // holds only the one entry this call puts in.
            sMap.clear();
            // The attribute name is fixed as "tag" for every event, so each reported value is
            // looked up under that one name whatever the key.
            sMap.put("tag", value);
            // The map object passed here is the same one the next reportEvent call clears and
            // refills.
            MobclickAgent.onEvent(ctx, key, sMap);
        }
    }

    /**
     * The map is created during class initialisation, which completes before reportEvent can first
     * run. It is therefore non-null even though it is declared after the method. Only reportEvent
     * reads or writes it.
     */
    private static HashMap<String, String> sMap = new HashMap<>();

}
