/*
 * Defines the current user's account: profile fields, the session token, guest status, logout, a
 * check of a received verification code, and listener registration for token changes and for the
 * moment just before logout.
 */
package cn.galbelor.wread.background.account;

import cn.cydevex.data.Picture;

public interface Account {
    interface OnTokenChangedListener {
        void onTokenChanged();
    }
    interface LogoutListener {
        void beforeLogout();
    }
    Picture getAvatar();
    long getAvatarId();
    String getNickName();
    String getToken();
    long getUserId();
    String getPhoneNumber();
    boolean isGuest();
    void logout();
    String getPassword();
    boolean verificationCodeCompare(String verificationCodeHash, String phone, String vertifyCode);
    void updateAccountData();
    void registerOnTokenChangedListener(OnTokenChangedListener l);
    void unregisterOnTokenChangedListener(OnTokenChangedListener l);
    void registerLogoutListener(LogoutListener l);
    void unregisterLogoutListener(LogoutListener l);
}
