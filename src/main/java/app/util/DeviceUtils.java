/*
 * Static helpers used across the app for device facts, network state, text classification, hashing
 * and string handling, plus an auth header built from stored values. Most methods stand alone and
 * read only their arguments or system services. buildAuthHeader is the one that depends on shared
 * state: it reads the user, token, launch and campaign entries from JniApi.prefs and signs the
 * request path through JniApi. isEmui depends on getSystemProperty, which starts a separate
 * getprop process on each call. mainHandler is created when the class loads.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import app.dict.download.AppConstants;

import com.altatro.dict.util.JniApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供设备相关的一些功能
 */
public class DeviceUtils {

    /**
     * Multiplies by display density and adds 0.5 so that a caller truncating to int gets the
     * nearest pixel; e.g. density 1.5 and 7dp gives 10.5 + 0.5 = 11.0. The result stays a float.
     */
    public static float dp(Context context, float value) {
        return context.getResources().getDisplayMetrics().density * value + 0.5F;
    }

    /**
     * Shared handler bound to the main looper, for posting work to the UI thread from anywhere.
     */
    public static Handler mainHandler=new Handler(Looper.getMainLooper());

    /**
     * Produces "QYN " followed by the Base64 of a JSON object with user id, token, a signature of
     * the request path and query, a timestamp, launch date, launch count and campaign. Missing
     * prefs entries fall back to "" or 0. Returns "" if building the JSON throws.
     */
    public static String buildAuthHeader(URI uri){
        String userId= JniApi.prefs.getString(AppConstants.USER_ID_KEY,"");
        String token= JniApi.prefs.getString(AppConstants.ACCESS_TOKEN_KEY,"");

        JSONObject obj=new JSONObject();
        try {
            obj.put("userid",userId);
            obj.put("token",token);

            // The null check uses the decoded query, but the raw, still percent-encoded query is
            // appended, so the signed string matches the URI as sent; e.g. /a/b with query x=%20
            // signs "/a/b?x=%20".
            String current=uri.getPath();
            if(uri.getQuery()!=null){
                current=current+"?";
                current=current+uri.getRawQuery();
            }

            obj.put("urlsign",JniApi.h(current));
            obj.put("t",JniApi.webApiTimeStamp());


            //加入启动日期和启动次数
            long launchDate=JniApi.prefs.getLong(AppConstants.LAUNCH_DATE_KEY,0);
            int launchCount=JniApi.prefs.getInt(AppConstants.LAUNCH_COUNT_KEY,0);

            obj.put("fl",launchDate);
            obj.put("lc",launchCount);

            obj.put("campaign",JniApi.prefs.getString(AppConstants.APP_CAMPAIGN_KEY,""));

            // Base64.DEFAULT wraps lines and ends with a newline, so the newlines are stripped to
            // keep the header value on one line.
            byte[] payload = obj.toString().getBytes();
            return ("QYN "+Base64.encodeToString(payload,Base64.DEFAULT)).replace("\n","");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }




    /**
     * Falls back to "1.0.0" when the package lookup fails.
     */
    public static String appVersionName(Context context){
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0.0";
        }
    }

    /**
     * Uses the raw offset, so daylight saving is ignored, and integer division truncates toward
     * zero: +5:30 gives "5" and -3:30 gives "-3".
     */
    public static String timezoneOffsetHours(){
        return String.valueOf(TimeZone.getDefault().getRawOffset()/60/60/1000);
    }


    public static String androidId(Context context){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }




    public static String localIpAddress() {
        String ipv4=null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();// 得到每一个网络接口绑定的所有ip
                for (Enumeration<InetAddress> inet = nif.getInetAddresses(); inet.hasMoreElements(); ) {
                    InetAddress ip = inet.nextElement();   // 遍历所有ip并查找ipv4 string
                    if (!(ip instanceof Inet6Address) && !"127.0.0.1".equals(ip.getHostAddress())) {
                        ipv4 = ip.getHostAddress();
                        break;
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return ipv4;
    }


    /**
     * Returns "" when the Wi-Fi service is missing or disabled, or when anything throws.
     */
    public static String wifiIpAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null || !wifiManager.isWifiEnabled())
                return "";
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

            return intToIp(ipAddress);
        } catch (Exception e){
            e.printStackTrace();
        }

        return "";
    }


    /**
     * Replaces every occurrence of the first segment with the second in the package name, and
     * returns the name unchanged if the segment is absent.
     */
    public static String adjustedPackageName(Context context) {
        return context.getPackageName().replace(".qianyan", ".altatro");
    }

    /**
     * Unpacks from the low byte upward. The shift is arithmetic, so the mask keeps the top octet
     * within 0–255 when i is negative.
     */
    private static String intToIp(int i) {
        return (i & 0xFF ) + "." + ((i >> 8 ) & 0xFF) + "." + ((i >> 16 ) & 0xFF) + "." + ( i >> 24 & 0xFF);
    }

    /**
     * Property read by isEmui.
     */
    private static final String EMUI_VERSION_PROP="ro.build.version.emui";
    /**
     * Runs getprop for the name and returns the first line of its output. Returns null on
     * IOException or when there is no output line.
     */
    private static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return line;
    }

    /**
     * Covers the CJK ideograph, CJK symbol and fullwidth blocks, and also General Punctuation, so
     * dashes and curly quotes count. It works on a single char, so supplementary ideographs stored
     * as surrogate pairs never match.
     */
    public static final boolean isCjkChar(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }
    /**
     * Samples at most four positions (index 1, the last index, length/3 and length/2), not every
     * char. spcCnt starts at 1 if a space occurs after index 0. E.g. "hello world" (length 11)
     * samples 'e', 'd', 'l' and ' ', giving wordCnt 3, spcCnt 2 and chiCnt 0, so it returns false.
     * An empty string samples nothing and returns true.
     */
    public static boolean isChineseText(String s) {
        char[] chars = s.toCharArray();
        int chiCnt = 0;
        int wordCnt = 0;
        int spcCnt = s.indexOf(' ') > 0 ? 1 : 0;

        for (int i = 0; i < chars.length; i++) {
            if (i == 1 || i == s.length() - 1 || i == s.length() / 3 || i == s.length() / 2) {
                if (chars[i] == ' ') {
                    spcCnt++;
                } else if (isCjkChar(chars[i])) {
                    chiCnt++;
                } else {
                    wordCnt++;
                }
            }
        }

        if (wordCnt == 0 && chiCnt > 0) {
            return true;
        }

        if (chiCnt == 0 && wordCnt > 0) {
            return false;
        }

        // With mixed samples, the text is non-Chinese only when non-CJK samples outnumber CJK ones
        // and there is at least one space.
        if (wordCnt > chiCnt && spcCnt >= 1) {
            return false;
        }

        return true;
    }

    /**
     * True only when the active network reports CONNECTED, not merely connecting. Any exception
     * makes it return true.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            return networkinfo != null && networkinfo.isConnectedOrConnecting() && networkinfo.getState() == NetworkInfo.State.CONNECTED;
        } catch (Exception e) {
            return true;
        }

    }

    /**
     * 是否是华为手机
     */
    public static boolean isEmui(){
        // Any non-empty property value counts as EMUI; a null value from a failed getprop counts
        // as not EMUI.
        String vername = getSystemProperty(EMUI_VERSION_PROP);
        return (!TextUtils.isEmpty(vername));

    }

    /**
     * 生成MD5
     */
    public static String md5(String text) {
        // Hashes the platform-default-charset bytes into a 32-char lowercase hex string. Returns
        // "" if MD5 is unavailable.
        String result="";
        MessageDigest md5Encoder;
        try {
            md5Encoder = MessageDigest.getInstance("MD5");
            md5Encoder.update(text.getBytes());
            byte[] digest=md5Encoder.digest();
            StringBuffer hexString=new StringBuffer();
            for (int i=0;i<digest.length;i++) {
                // The mask turns the signed byte into 0–255: byte -1 gives "ff", and 10 gives "a",
                // which is padded to "0a".
                String hex=Integer.toHexString(0xFF&digest[i]);
                if(hex.length()==1){
                    hex='0'+hex;
                }
                hexString.append(hex);
            }
            result=hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Finds the first begin, then the first end after it; e.g. "a[b]c" with "[" and "]" gives i=1
     * and j=3, so the result is "b". Returns "" if either marker is missing.
     */
    public static String substringBetween(String object, String begin,String end) {
        int i=object.indexOf(begin);
        int j=object.indexOf(end,i+begin.length());

        if(i<0||j<0){
            return "";
        }

        return object.substring(i+begin.length(),j);
    }


    /**
     * URL 编码，空格编码为 %20
     */
    public static String urlEncode(String obj) {
        try {
            // URLEncoder turns spaces into "+", and a literal "+" is already "%2B", so this
            // replace only converts spaces. Returns the input unchanged if the encoding is
            // unsupported.
            return URLEncoder.encode(obj,"utf-8").replace("+","%20");
        } catch (UnsupportedEncodingException e) {
            return obj;
        }
    }
}
