/*
 * Starts the account network tasks and keeps the latest task of each kind in a field. For most
 * operations, a new call cancels the previous task still held before it creates and executes a new
 * one. Guest registration works differently: concurrent callers share one in-flight task, and
 * their listeners are collected and notified together. While the account still has no user id, a
 * failure allows up to three attempts in total per guestRegister call, and the code checks again
 * every ten minutes while the network is down.
 */
package cn.galbelor.wread.background.account;

import android.os.Handler;

import cn.cydevex.netlib.Util;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;

import java.util.HashSet;

public class AccountTaskImp implements AccountTask {
    /**
     * Counts attempts, not retries: the counter is 1 after the first execute, so attempts 2 and 3
     * may follow failures, and a failure at count 3 stops.
     */
    private static final int kGuestRegisterMaxRetryTimes = 3;

    private FindPasswordTask findPasswordTask;
    private GetVerifyCodeTask getVerifyCodeTask;
    private SetAvatarTask setAvatarTask;
    private UpdateMemberInfoTask updateMemberInfoTask;
    private ModifyPhoneNumberTask modifyPhoneNumberTask;
    private ModifyPassWordTask modifyPassWordTask;
    private ModifyNickName modifyNickName;
    private UserLoginTask loginTask;
    private GuestRegisterTask guestRegisterTask;
    private UserRegisterTask userRegisterTask;
    private RefreshTokenTask refreshTokenTask;

    @Override
    public void findPassword(String phoneNum, String verifycationCode, String newPassword,
                             FindPasswordTask.OnFindTaskFinishedListener listener) {
        // The previous request is cancelled through its inner HTTP task before the field is
        // replaced.
        if (this.findPasswordTask != null) {
            this.findPasswordTask.task.cancel();
        }
        this.findPasswordTask = new FindPasswordTask(phoneNum, verifycationCode, newPassword, listener);
        this.findPasswordTask.execute();
    }

    @Override
    public void getVertifyCode(String phone, GetVerifyCodeTask.KVerifyCodeType type,
                               GetVerifyCodeTask.OnGettedFinishedListener l) {
        if (this.getVerifyCodeTask != null) {
            this.getVerifyCodeTask.task.cancel();
        }
        this.getVerifyCodeTask = new GetVerifyCodeTask(phone, type, l);
        this.getVerifyCodeTask.execute();
    }

    @Override
    public void setAvatar(String avatarPath, SetAvatarTask.OnSetAvatarFinishListener listener) {
        this.setAvatarTask = new SetAvatarTask(avatarPath, listener);
        this.setAvatarTask.execute();
    }

    @Override
    public void updateMemberInfo(String token, UpdateMemberInfoTask.OnUpdateMemeberInfoListener listener) {
        if(updateMemberInfoTask != null) {
            updateMemberInfoTask.task.cancel();
        }
        updateMemberInfoTask = new UpdateMemberInfoTask(token, listener);
        updateMemberInfoTask.execute();
    }

    @Override
    public void modifyPhoneNumber(String phoneNumber, String vertifyNumber, ModifyPhoneNumberTask.OnPhoneNumberModifiedListener l) {
        // This task is cancelled through the class's own cancel method rather than through a task
        // field.
        if(modifyPhoneNumberTask != null){
            modifyPhoneNumberTask.cancel();
        }
        modifyPhoneNumberTask = new ModifyPhoneNumberTask(phoneNumber, vertifyNumber, l);
        modifyPhoneNumberTask.execute();
    }

    @Override
    public void modifyPassword(String password, ModifyPassWordTask.OnPasswordModifiedListener l) {
        if(modifyPassWordTask != null){
            modifyPassWordTask.cancel();
        }
        modifyPassWordTask = new ModifyPassWordTask(password, l);
        modifyPassWordTask.execute();
    }

    @Override
    public void modifyNickName(String nickName, ModifyNickName.OnNickNameModifiedListener l) {
        if(modifyNickName != null){
            modifyNickName.cancel();
        }
        modifyNickName = new ModifyNickName(nickName, l);
        modifyNickName.execute();
    }

    @Override
    public void userLogin(String phone, String password, UserLoginTask.OnLoginFinishedListener l) {
        if (loginTask != null) {
            loginTask.task.cancel();
        }
        loginTask = new UserLoginTask(phone, password, l);
        loginTask.execute();
    }

    @Override
    public void userRegister(UserRegisterFields userData, UserRegisterTask.OnRegisterFinishedListener l) {
        if(userRegisterTask != null) {
            userRegisterTask.task.cancel();
        }
        userRegisterTask = new UserRegisterTask(userData, l);
        userRegisterTask.execute();
    }

    /**
     * Callers waiting for the in-flight guest registration. The set is cleared once they have been
     * notified, so each listener hears one result at most.
     */
    private final HashSet<GuestRegisterTask.OnRegisterFinishedListener> mGuestRegisterListeners = new HashSet<>();
    private int mGuestRegisterRetryTimes;
    @Override
    public void guestRegister(GuestRegisterTask.OnRegisterFinishedListener listener) {
        if(listener != null) {
            mGuestRegisterListeners.add(listener);
        }
        // Each new request restarts the attempt budget, even when a task is already running.
        mGuestRegisterRetryTimes = 0;
        doGuestRegister();
    }

    private void doGuestRegister() {
        // 每个task只注册一次.
        if(guestRegisterTask == null) {
            guestRegisterTask = new GuestRegisterTask(new GuestRegisterTask.OnRegisterFinishedListener() {
                @Override
                public void onRegisterFinished(boolean res, String errorMessage) {
                    // Cleared before listeners run, so a listener that calls guestRegister starts
                    // a fresh task instead of being absorbed into this finished one.
                    guestRegisterTask = null;
                    for (GuestRegisterTask.OnRegisterFinishedListener l : mGuestRegisterListeners) {
                        l.onRegisterFinished(res, errorMessage);
                    }
                    // Retries run with an empty listener set, so earlier callers are not told
                    // about later attempts.
                    mGuestRegisterListeners.clear();
                    if(!res) {
                        // 如果注册失败, 轮询注册.
                        retryGuestRegister();
                    }
                }
            });
            guestRegisterTask.execute();
            // Incremented only when a request is actually sent.
            ++mGuestRegisterRetryTimes;
        }
    }

    private void retryGuestRegister() {
        // Stops retrying once a user id exists, for example after a login in the meantime, or once
        // the attempt budget is used up.
        if(0 == AppInstances.getAccount().getUserId()
                && mGuestRegisterRetryTimes < kGuestRegisterMaxRetryTimes) {
            // When offline, it checks again after 600000 ms (ten minutes) without spending an
            // attempt. It therefore keeps waiting until the network returns or a user id appears.
            if(!Util.isNetWorkConnected(AppController.instance())) {
                // new Handler() posts to the Looper of the thread running this code, so that
                // thread must have one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryGuestRegister();
                    }
                }, 600000);
            } else {
                doGuestRegister();
            }
        }
    }

    @Override
    public void refreshToken(long userId, String password, RefreshTokenTask.OnRefreshTokenListener l) {
        if (refreshTokenTask != null) {
            refreshTokenTask.task.cancel();
        }
        refreshTokenTask = new RefreshTokenTask(userId, password, l);
        refreshTokenTask.execute();
    }
}
