/*
 * Runs third-party login in two stages. doOauthVerify authorizes on the chosen platform, then
 * onComplete passes uid, openid and access_token to an OpenLoginTask, which logs in on the server
 * and reports to the caller's OnLoginFinishedListener. Each login call stores a fresh object in
 * mLoginToken, and every auth callback compares its captured token against it. That way, callbacks
 * from a cancelled or superseded attempt are dropped. cancelLogin clears the token and cancels any
 * pending server login.
 */
package cn.galbelor.wread.background.utils;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cn.galbelor.wread.background.account.OpenLoginTask;
import cn.galbelor.wread.background.account.UserLoginTask;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * 第三方登录: 先在平台授权, 再把 openid/access_token 交给服务器登录(OpenLoginTask).
 */
public class SocialLoginManager {
    public interface LoginStartListener {
        void onLoginStart();
    }

    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
    private OpenLoginTask mOpenLoginTask;
    // 每次登录换一个, 取消后旧的授权回调被忽略
    private Object mLoginToken;

    public void login(Activity activity, final SHARE_MEDIA platform,
                      final UserLoginTask.OnLoginFinishedListener done, final LoginStartListener start) {
        // The previous attempt is cancelled first so its callbacks and server task cannot report
        // into this one.
        cancelLogin();
        final Object token = new Object();
        mLoginToken = token;
        mController.doOauthVerify(activity, platform, new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA p) {
                // The start notification is optional; start may be null.
                if (token == mLoginToken && start != null) {
                    start.onLoginStart();
                }
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA p) {
                if (token != mLoginToken) {
                    return;
                }
                // A null bundle or an empty uid counts as an authorization failure, reported with
                // user id 0.
                String uid = value == null ? null : value.getString("uid");
                if (TextUtils.isEmpty(uid)) {
                    done.onLoginFinished(false, 0, "授权失败");
                    return;
                }
                // A null openid is sent as an empty string; the access token is passed through as
                // it is.
                String openKey = value.getString("openid");
                // The server login result goes straight to done; the task is kept so cancelLogin
                // can stop it.
                mOpenLoginTask = new OpenLoginTask(openType(platform), openKey == null ? "" : openKey, uid,
                        value.getString("access_token"), done).execute();
            }

            @Override
            public void onCancel(SHARE_MEDIA p) {
                // A user cancel is reported only for the current attempt.
                if (token == mLoginToken) {
                    done.onLoginFinished(false, 0, "授权取消");
                }
            }
        });
    }

    public void cancelLogin() {
        mLoginToken = null;
        if (mOpenLoginTask != null) {
            mOpenLoginTask.cancel();
            mOpenLoginTask = null;
        }
    }

    /**
     * QQ and WEIXIN map to their own types; every other platform is sent as the Sina type.
     */
    private static int openType(SHARE_MEDIA platform) {
        switch (platform) {
            case QQ:
                return OpenLoginTask.kOpenTypeQQ;
            case WEIXIN:
                return OpenLoginTask.kOpenTypeWX;
            default:
                return OpenLoginTask.kOpenTypeSina;
        }
    }
}
