// Stand-in for the Umeng social SDK (com.umeng.socialize), which is not rebuilt here.
// Sign-in and share are not rebuilt: each call completes on the main thread with a result
// computed from its input. Sign-in yields an open id built from the platform and the device id,
// so the app's own login path to its server runs; a share is logged and reported as done.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

public class UMSocialService {
    private static final String TAG = "UMSocialService";

    private final SocializeEntity mEntity;
    private final SocializeConfig mConfig = new SocializeConfig();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BaseShareContent mShareMedia;

    UMSocialService(String descriptor) {
        mEntity = new SocializeEntity(descriptor);
    }

    public SocializeConfig getConfig() {
        return mConfig;
    }

    public void setShareMedia(BaseShareContent content) {
        mShareMedia = content;
    }

    public void postShare(Context context, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener l) {
        final BaseShareContent c = mShareMedia;
        Log.i(TAG, "share to " + platform + ": " + (c == null ? null : c.mTitle + " | " + c.mShareContent + " | " + c.mTargetUrl));
        if (l != null) {
            l.onStart();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onComplete(platform, StatusCode.ST_CODE_SUCCESSED, mEntity);
                }
            }
        });
    }

    public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener l) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final Bundle value = new Bundle();
        String uid = platform.name().toLowerCase() + "_" + (deviceId == null ? "0" : deviceId);
        value.putString("uid", uid);
        value.putString("openid", uid);
        value.putString("access_token", Integer.toHexString(uid.hashCode()));
        l.onStart(platform);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                l.onComplete(value, platform);
            }
        });
    }
}
