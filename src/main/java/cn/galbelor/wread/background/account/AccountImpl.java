/*
 * Holds the signed-in or guest account in memory, restores it at construction from one JSON string
 * in the common shared preferences and writes it back with saveToPreference. Network tasks push
 * results in through the setters, setAccountData and parseMemberInfo. None of these persist
 * anything, so a caller that wants a change kept calls saveToPreference afterwards, as logout and
 * ModifyNickName do. A change of user id through setAccountData clears and reloads subscription
 * and favourite data. Token and logout listeners are notified from copies of their sets.
 */
package cn.galbelor.wread.background.account;

import android.content.SharedPreferences;

import cn.cydevex.data.Picture;
import cn.cydevex.util.StringUtil;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.picture.PictureImpl;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountImpl implements Account {
    private static final String    kKeyUserID = "uid";
    private static final String    kKeyPassword = "pw";
    private static final String    kKeyUserName = "un";
    private static final String    kKeyToken = "tk";
    private static final String    kKeyPhoneNum = "ph";
    private static final String    kKeyNonce = "nonce";
    private static final String    kKeyAvatarID = "aid";
    private static final String    kKeyIsGuest = "guest";
    private static final String    kKeyFoucesCount = "foucesCount";
    private static final String    kKeyFansdCount = "fansCount" ;
    private static final String    kKeyAlbumCount = "albumCount";
    private static final String    kKeyGender = "gender";
    private static final String    kKeySignText = "sign";
    /**
     * Zero means no server account exists yet; updateAccountData and the guest retry in
     * AccountTaskImp both test for it.
     */
    private long    _userID;
    private String  _password;
    private String  _nickName;
    private String  _token;
    private String  _phone;
    private long    _avatarId;
    /**
     * Starts true so that a missing or unreadable saved record yields a guest.
     */
    private boolean _isGuest = true;

    private final static String    kSaveKey = "AccountData";

    public AccountImpl(){
       loadFromPreference();
    }

    /**
     * If the stored string is not valid JSON, the constructor throws before any field is set, so
     * every field keeps its default. Missing keys give 0 for ids, empty strings for password and
     * name, and null for token and phone.
     */
    private void loadFromPreference() {
        SharedPreferences pref = AppInstances.getCommonPreference();
        String data = pref.getString(kSaveKey, null);
        if(data != null) {
            try {
                JSONObject jsonData = new JSONObject(data);
                _userID = jsonData.optLong(kKeyUserID);
                _password = jsonData.optString(kKeyPassword);
                _nickName = jsonData.optString(kKeyUserName);
                _token = jsonData.optString(kKeyToken, null);
                _phone = jsonData.optString(kKeyPhoneNum, null);
                _avatarId = jsonData.optLong(kKeyAvatarID);
                _isGuest = jsonData.optBoolean(kKeyIsGuest, true);
            } catch (JSONException e) {
            }
        }
    }

    public void saveToPreference() {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put(kKeyUserID, _userID);
            jsonData.put(kKeyPassword, _password);
            jsonData.put(kKeyUserName, _nickName);
            jsonData.put(kKeyToken, _token);
            // Skipping a null phone leaves the key absent, which loadFromPreference turns back
            // into null.
            if(_phone != null) {
                jsonData.put(kKeyPhoneNum, _phone);
            }
            jsonData.put(kKeyAvatarID, _avatarId);
            jsonData.put(kKeyIsGuest, _isGuest);
        } catch (JSONException e) {
        }
        SharedPreferences pref = AppInstances.getCommonPreference();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(kSaveKey, jsonData.toString());
        // commit writes synchronously, so the calling thread waits until the preference file is
        // stored.
        editor.commit();
    }

    public void setAccountData(boolean isGuest, long userID, String password, String token) {
        // This comparison must run before _userID is overwritten. For example, moving from user 0
        // to user 42 reloads the subscription lists, while refreshing user 42's token with the
        // same id only notifies token listeners.
        boolean userChanged = _userID != userID;
        _isGuest = isGuest;
        _userID = userID;
        _password = password;
        _token = token;
        if(userChanged) {
            reloadUserData();
        }
        notifyTokenChanged();
    }

    public void setPassword(String password){
        _password = password;
    }

    public void setToken(String token) {
        _token = token;
        notifyTokenChanged();
    }

    public void setPhoneNumber(String phone) {
        _phone = phone;
    }

    public void setNickName(String nickName) {
        _nickName = nickName;
    }

    public void setAvatarId(long aID) {
        _avatarId = aID;
    }

    @Override
    public Picture getAvatar() {
        // Looks the avatar up through the picture manager by the avatar type and the stored id.
        return AppInstances.getPictureManager().getPicture(PictureImpl.Type.kAvatar, _avatarId);
    }

    @Override
    public String getToken() {
        return _token;
    }

    @Override
    public String getNickName() {
        return _nickName;
    }

    @Override
    public String getPassword() {
        return _password;
    }

    @Override
    public String getPhoneNumber() {
        return _phone;
    }

    @Override
    public long getAvatarId() {
        return _avatarId;
    }

    @Override
    public long getUserId() {
        return _userID;
    }

    @Override
    public boolean verificationCodeCompare(String verificationCodeHash, String phone, String vertifyCode) {
        // The code comes before the phone, so code 1234 and phone 5550100 hash the string
        // 12345550100. The result must equal the server's hex hash exactly, including letter case,
        // and a null hash throws.
        String vertifyHash = StringUtil.toMD5Hex(vertifyCode + phone);
        return  verificationCodeHash.compareTo(vertifyHash) == 0;
    }

    /**
     * Reads the member_info object from a server reply; when it is absent nothing changes. When it
     * is present, a missing field becomes an empty string or 0 instead of keeping the old value.
     */
    public void parseMemberInfo(JSONObject data) {
        JSONObject jsonObj = data.optJSONObject("member_info");
        if(jsonObj != null) {
            _phone = jsonObj.optString("phone");
            _nickName = jsonObj.optString("name");
            _avatarId = jsonObj.optLong("avatar");
        }
    }

    @Override
    public boolean isGuest() {
       return _isGuest;
    }

    @Override
    public void logout() {
        // Listeners run first so they still see the old user id and token.
        notifyBeforeLogout();
        // Resetting through setAccountData reloads the subscription data if a user was signed in,
        // and tells token listeners that the token is now null.
        setAccountData(true, 0, null, null);
        _avatarId = 0;
        _nickName = null;
        _phone = null;
        // The cleared state is stored before a new guest registration is requested, so a restart
        // in between comes back as a guest.
        saveToPreference();
        AppInstances.getAccountTask().guestRegister(null);
    }

    /**
     * Each list is emptied before its reload so nothing from the previous user remains; favourites
     * are only cleared here.
     */
    private void reloadUserData() {
        // 清空数据再加载.
        AppInstances.getSubscribedAccountManager().clear();
        AppInstances.getSubscribedAccountManager().update();

        AppInstances.getSubscribedArticleList().clear();
        AppInstances.getSubscribedArticleList().refresh();

        AppInstances.getFavouriteListManager().clear();
    }

    @Override
    public void updateAccountData() {
        AccountTask task = AppInstances.getAccountTask();
        // An id of 0 means no account exists, so a guest account is requested; otherwise a fresh
        // token is fetched with the stored password. No callback is passed in either case.
        if (this._userID == 0){
            task.guestRegister(null);
        } else {
            task.refreshToken(_userID, _password, null);
        }
    }

    /**
     * A set, so registering the same listener twice keeps one entry; notification order is
     * unspecified.
     */
    private final HashSet<OnTokenChangedListener> _onTokenChangedListener = new HashSet<>();
    @Override
    public void registerOnTokenChangedListener(OnTokenChangedListener l) {
        _onTokenChangedListener.add(l);
    }

    @Override
    public void unregisterOnTokenChangedListener(OnTokenChangedListener l) {
        _onTokenChangedListener.remove(l);
    }
    private final HashSet<LogoutListener> _logoutListener = new HashSet<>();
    @Override
    public void registerLogoutListener(LogoutListener l) {
        _logoutListener.add(l);
    }
    @Override
    public void unregisterLogoutListener(LogoutListener l) {
        _logoutListener.remove(l);
    }

    private void notifyTokenChanged() {
        // Iterating a copy lets a listener unregister itself during its callback without a
        // ConcurrentModificationException.
        ArrayList<OnTokenChangedListener> cpSet = new ArrayList<>(_onTokenChangedListener);
        for(OnTokenChangedListener l : cpSet) {
            l.onTokenChanged();
        }
    }

    private void notifyBeforeLogout() {
        // Copied for the same reason as in notifyTokenChanged.
        ArrayList<LogoutListener> cpSet = new ArrayList<>(_logoutListener);
        for(LogoutListener l : cpSet) {
            l.beforeLogout();
        }
    }
}
