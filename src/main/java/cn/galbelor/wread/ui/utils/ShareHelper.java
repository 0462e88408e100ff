/*
 * Shows a share sheet with six destinations and carries out the one picked. Callers set the
 * content with setShareContent, and for the other-share option with setExtraShareContent, before
 * calling show. The sheet calls back onEditItemSelected with the item's tag. The five social
 * platforms are shared as a web page through the social share manager, titled with the app name.
 * The other option uses a plain text share. If an article id was set, a share to one of the five
 * platforms is reported once, and the id is then cleared.
 */
package cn.galbelor.wread.ui.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.article.ArticleReportTask;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.article.read.ActivityRead;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;

public class ShareHelper implements XCEditSheet.OnEditItemSelectedListener
{
    /**
     * Sheet items and the switch in onEditItemSelected are linked only by these ints, so each
     * value must stay distinct.
     */
    public static final int kTagWX = 1;
    public static final int kTagWXCircle = 2;
    public static final int kTagSina = 3;
    public static final int kTagQzone = 4;
    public static final int kTagQQ = 5;
    public static final int kTagMore = 6;
    private static final String kTitle = "分享给好友";

    /**
     * Zero means no article to report. It is reset to zero after any selection.
     */
    private long mAid = 0L;
    /**
     * Report label; set only for the five social platforms, so a choice of other share is never
     * reported.
     */
    private String shareTo = null;
    private Activity mActivity;
    private String mTitle;
    private String mContent;
    private String mTargetUrl;
    private Bitmap mThumb;
    private String mExtraShareContent;

    public ShareHelper(Activity activity) {
        mActivity = activity;
        mTitle = activity.getString(R.string.app_name);
    }

    public void setArticleID(long aid) {
        mAid = aid;
    }

    /**
     * 设置分享的内容
     * @param content 内容
     * @param targetUrl 目标地址
     * @param thumb 缩略图, 如果为null,则用默认图标作为缩略图
     */
    public void setShareContent(String content, String targetUrl, Bitmap thumb) {
        // A null thumbnail is replaced by the share_logo bitmap, which is decoded again on each
        // such call.
        if (null == thumb) {
            thumb = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.share_logo);
        }
        mContent = content;
        mTargetUrl = targetUrl;
        mThumb = thumb;
    }

    public void setExtraShareContent(String title,String shareUrl)
    {
        // Joined with one space; for example, title A and URL u give "A u". This text is used only
        // by the other-share option.
        mExtraShareContent = title +" " + shareUrl;
    }

    public void show() {
        ArrayList<XCEditSheet.Item> items = new ArrayList<>();

        // Display order is independent of the tags, so the friends-circle item comes first even
        // though its tag is 2.
        items.add(new XCEditSheet.Item(kTagWXCircle, R.drawable.wx_circle_logo, "微信朋友圈"));
        items.add(new XCEditSheet.Item(kTagWX, R.drawable.wx_logo, "微信好友"));
        items.add(new XCEditSheet.Item(kTagQzone, R.drawable.qzone_logo, "QQ空间"));
        items.add(new XCEditSheet.Item(kTagQQ, R.drawable.qq_logo, "QQ好友"));
        items.add(new XCEditSheet.Item(kTagSina, R.drawable.sina_logo, "新浪微博"));
        items.add(new XCEditSheet.Item(kTagMore, R.drawable.share_more, "其他分享"));

        boolean dayMode = AppInstances.getAppAttriManager().currentSkinIsDayMode();
        XCEditSheet.show(mActivity, kTitle,  items, this, dayMode);
    }

    @Override
    public void onEditItemSelected(int tag)
    {
        SHARE_MEDIA type = null;
        // Cleared at the start so a label left from an earlier selection cannot be reported for
        // this one.
        shareTo = null;
        switch (tag) {
            case kTagWX:
            {
                shareTo = "weixin";
                type = SHARE_MEDIA.WEIXIN;
            }
                break;
            case kTagWXCircle:
            {
                shareTo = "wx_circle";
                type = SHARE_MEDIA.WEIXIN_CIRCLE;
            }
                break;
            case kTagSina:
            {
                shareTo = "sina";
                type = SHARE_MEDIA.SINA;
            }
                break;
            case kTagQQ:
            {
                shareTo = "qq";
                type = SHARE_MEDIA.QQ;
            }
                break;
            case kTagQzone:
            {
                shareTo = "qzone";
                type = SHARE_MEDIA.QZONE;
            }
                break;
            case kTagMore:
            {
                // Sends the extra text through the system text share; the analytics event is sent
                // only when the host activity is an ActivityRead.
                AndroidPlatformUtil.shareText(mActivity, kTitle, mExtraShareContent);
                if (ActivityRead.class.isInstance(mActivity)) {
                    UMAnalyticsHelper.reportEvent(mActivity,"original_article_detail","其他分享按钮点击");
                }
            }
                break;
        }

        // type stays null for other share and for unknown tags, so no social share happens for
        // them.
        if (null != type) {
            AppInstances.getSocialShareManager().shareWebPage(type, mActivity,
                    mTitle, mContent, mThumb, mTargetUrl);
        }


        // 上报
        if (0 != mAid) {
            // mAid is cleared after every selection, even one that sends no report, so a later
            // share through this helper is reported only if setArticleID is called again.
            if (null != shareTo) {
                LogEx.v("上报, aid:"+mAid + ",shareTo:"+shareTo);
                ArticleReportTask.getInstance().report(mAid, shareTo);
                shareTo = null;
            }
            mAid = 0L;
        }

    }
}
