/*
 * Static helpers for the push service: MD5 hex, device id, JSON file load and save, HTTP GET as
 * text, varint encoding and decoding, byte array joining, socket closing, network state and local
 * IPv4 lookup. toMD5Hex, getDeviceID, loadFromFile and getLocalIPAddressArrayPriorityWIFI turn
 * failures into an empty string, null or a partial list instead of throwing. saveToFile,
 * getStringFromUrl and readString propagate IOException.
 */
package cn.zenrario.push.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

final class Util {

    /**
     * Returns 32 lowercase hex characters for the MD5 of the UTF-8 bytes; any exception, including
     * one from a null s, yields an empty string.
     */
    static String toMD5Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                // Masking with 0xff turns a negative byte into 0–255, so byte -1 prints as ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    static String getDeviceID(Context context) {
        // A null from Settings becomes an empty string, so callers never receive null.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** 文件不存在或内容无效时返回null */
    static JSONObject loadFromFile(File file) {
        try {
            // A missing file throws FileNotFoundException, which is caught below; readString
            // closes the stream even when reading fails.
            return new JSONObject(readString(new FileInputStream(file)));
        } catch (Exception e) {
            return null;
        }
    }

    static void saveToFile(JSONObject obj, File file) throws IOException {
        // Missing parent directories are created first; a bare file name has no parent and skips
        // this step.
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        // Overwrites any existing file; the stream is closed even when the write fails, and the
        // IOException still propagates.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(obj.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    static String getStringFromUrl(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each wait at most 15 s.
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        try {
            // Any status other than 200 throws with the code and the url; disconnect runs on every
            // path.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("http " + c.getResponseCode() + " " + url);
            }
            return readString(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    private static String readString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            // Loops until read returns -1 at end of stream. Everything is buffered and decoded as
            // UTF-8 in one go, so multi-byte characters split across 1024-byte reads stay intact.
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            is.close();
        }
        return out.toString("UTF-8");
    }

    /** protobuf varint编码(按无符号32位) */
    static byte[] writeUInt32Variant(int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(5);
        // Emits 7 bits per byte, lowest group first, setting the high bit while more bits remain;
        // >>> treats negative values as unsigned, so -1 takes 5 bytes. For example, 300 encodes as
        // 0xAC 0x02.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
        return out.toByteArray();
    }

    /** 解析data开头的varint: (值, 占用字节数); 数据不完整时值为-1 */
    static Pair<Long, Integer> readRawVarint64(byte[] data) {
        long result = 0;
        // Reads at most 10 bytes, the longest 64-bit varint; {0xAC, 0x02} gives (300, 2). The cast
        // to long before shifting keeps groups beyond bit 31.
        for (int i = 0; i < data.length && i < 10; i++) {
            result |= (long) (data[i] & 0x7F) << (7 * i);
            if ((data[i] & 0x80) == 0) {
                return new Pair<>(result, i + 1);
            }
        }
        return new Pair<>(-1L, 0);
    }

    static byte[] byteMerger(byte[] a, byte[] b) {
        return byteMerger(a, b, b.length);
    }

    /** a 加上 b 的前 bLen 个字节 */
    static byte[] byteMerger(byte[] a, byte[] b, int bLen) {
        // bLen must not exceed b.length, or arraycopy throws.
        byte[] all = new byte[a.length + bLen];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, bLen);
        return all;
    }

    static void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // A failed close is passed to L.exception instead of being thrown.
                L.exception(e);
            }
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as having no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** 如 "wifi", "mobile"; 无网络时为 "none" */
    static String getNetworkTypeDescription(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? "none" : info.getTypeName().toLowerCase();
    }

    static String getLocalIPAddress() {
        ArrayList<String> ips = getLocalIPAddressArrayPriorityWIFI();
        // Returns the first entry of the wlan-first list, or an empty string when none was found.
        return ips.isEmpty() ? "" : ips.get(0);
    }

    /** 本机非回环IPv4地址, wlan网卡的排在前面 */
    static ArrayList<String> getLocalIPAddressArrayPriorityWIFI() {
        ArrayList<String> ips = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                boolean wifi = ni.getName().startsWith("wlan");
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        if (wifi) {
                            // Inserting at index 0 puts wlan addresses ahead of all others; among
                            // several wlan addresses, the last one found comes first.
                            ips.add(0, addr.getHostAddress());
                        } else {
                            ips.add(addr.getHostAddress());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure part way through returns the addresses collected so far.
            L.exception(e);
        }
        return ips;
    }
}
