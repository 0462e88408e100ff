/*
 * Declares the asynchronous account operations. Each call starts a network request and reports
 * back through the listener interface nested in the matching task class.
 */
package cn.galbelor.wread.background.account;

public interface AccountTask {
    void getVertifyCode(String phone, GetVerifyCodeTask.KVerifyCodeType type,
                        GetVerifyCodeTask.OnGettedFinishedListener listener);
    void refreshToken(long userId, String password, RefreshTokenTask.OnRefreshTokenListener listener);
    void modifyNickName( String nickName, ModifyNickName.OnNickNameModifiedListener listener);
    void modifyPassword(String password, ModifyPassWordTask.OnPasswordModifiedListener listener);
    void modifyPhoneNumber(String phoneNumber, String verifyNumber, ModifyPhoneNumberTask.OnPhoneNumberModifiedListener listener);
    void userLogin(String phone, String password, UserLoginTask.OnLoginFinishedListener listener);
    void userRegister(UserRegisterFields userData, UserRegisterTask.OnRegisterFinishedListener listener);
    /**
     * The listener may be null; AccountTaskImp then only runs the registration and its retries.
     */
    void guestRegister(GuestRegisterTask.OnRegisterFinishedListener listener);
    void findPassword(String phoneNum, String verifyCode, String newPassword,
                      FindPasswordTask.OnFindTaskFinishedListener listener);
    void setAvatar(String avatarPath , SetAvatarTask.OnSetAvatarFinishListener listener);
    /**
     * Takes the token explicitly instead of reading it from the account.
     */
    void updateMemberInfo(String token, UpdateMemberInfoTask.OnUpdateMemeberInfoListener listener);
}
