/*
 * Holds the four values entered for registration, fixed at construction and exposed through
 * getters.
 */
package cn.galbelor.wread.background.account;

public class UserRegisterFields {

    /**
     * The only mutable field; it stays -1 until a caller assigns it.
     */
    public int gender = -1;

    private String phone;
    private String password;
    private String verifycationCode;
    private String nickname;

    /**
     * The argument order differs from the field order: code comes second and password last.
     */
    public UserRegisterFields(String phone, String code, String nickName, String password) {
        this.phone = phone;
        this.password = password;
        this.verifycationCode = code;
        this.nickname = nickName;
    }

    public String getPhone() {
        return phone;
    }

    public String getVerifycationCode() {
        return verifycationCode;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPassword() {
        return password;
    }
}
