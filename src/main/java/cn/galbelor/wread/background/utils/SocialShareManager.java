/*
 * Shares content through the social SDK's share service. shareWebPage builds a titled web link
 * with an optional thumbnail for any platform, and shareImage sends an image to the WEIXIN or
 * WEIXIN_CIRCLE target. Both set content on the one shared controller before postShare, so the
 * content set last is what gets posted. The constructor turns off the SDK's own toasts, and the
 * single post listener shows a short result toast instead. The hosting Activity must forward
 * onActivityResult here so SSO authorization can finish.
 */
package cn.galbelor.wread.background.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * 社会化分享: 网页分享到微信/朋友圈/微博/QQ/QQ空间, 图片分享到微信.
 */
public class SocialShareManager {
    public UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    private final SocializeListeners.SnsPostListener mPostListener = new SocializeListeners.SnsPostListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
            // Any status code other than ST_CODE_SUCCESSED shows the failure toast.
            ToastUtil.showLENGTH_SHORT(eCode == StatusCode.ST_CODE_SUCCESSED ? "分享成功" : "分享失败");
        }
    };

    public SocialShareManager() {
        // The SDK toasts are disabled so that only mPostListener's message appears.
        mController.getConfig().closeToast();
    }

    public void shareWebPage(SHARE_MEDIA media, Activity activity, String title, String content,
                             Bitmap thumb, String targetUrl) {
        BaseShareContent shareContent = new BaseShareContent();
        shareContent.setTitle(title);
        shareContent.setShareContent(content);
        shareContent.setTargetUrl(targetUrl);
        // Without a thumbnail the shared page carries no image.
        if (thumb != null) {
            shareContent.setShareImage(new UMImage(activity, thumb));
        }
        mController.setShareMedia(shareContent);
        mController.postShare(activity, media, mPostListener);
    }

    public void shareImage(boolean toWxCircle, String title, String content, Bitmap bmp, String imagePath) {
        // Uses the application context stored by WeiXinHelper, so WeiXinHelper.init must have run
        // first; otherwise this context is null.
        Context context = WeiXinHelper.context();
        BaseShareContent shareContent = new BaseShareContent();
        shareContent.setTitle(title);
        shareContent.setShareContent(content);
        // A non-empty file path takes precedence over the bitmap.
        shareContent.setShareImage(TextUtils.isEmpty(imagePath) ? new UMImage(context, bmp) : new UMImage(context, imagePath));
        mController.setShareMedia(shareContent);
        mController.postShare(context, toWxCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN, mPostListener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes that belong to no SSO handler are ignored.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
