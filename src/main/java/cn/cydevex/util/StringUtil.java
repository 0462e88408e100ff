package cn.cydevex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {

    public static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    //UTF-8字节的MD5，32位小写十六进制
    public static String toMD5Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    //密码不明文传输和保存，只用它的MD5
    public static String encodePassword(String pw) {
        return toMD5Hex(pw);
    }

    //11位手机号，1开头
    public static boolean checkPhoneNum(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    //6到16位，不含空白
    public static boolean checkPassword(String s) {
        return s != null && s.matches("\\S{6,16}");
    }
}
