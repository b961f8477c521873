/*
 * Static helpers that turn raw values into display text and URLs: byte counts become sizes with a
 * unit suffix, millisecond durations become clock text, and relative paths become absolute URLs.
 * Alongside these are wildcard matching, MD5 hex digests and URL encoding. The methods keep no
 * state and none calls another. formatDuration relies on DateFormatter and resolveUrl on
 * ContentUtils.
 */
package app.util;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class CommonUtils {
    public static String formatFileSize(long fileSize) {//転換檔案大小,数据大小换算  1KB = 1024B
        String fileSizeString;
        DecimalFormat df = new DecimalFormat("0.0");
        // The tests are strict greater-than, so exactly 1024 bytes prints "1024B" and exactly
        // 1048576 bytes prints "1024KB".
        if (fileSize > 1024 * 1024 * 1024) {
            fileSizeString = df.format((double) fileSize / 1024 / 1024 / 1024);
            // A trailing ".0" is removed, so 2147483648 bytes gives "2.0" and then "2GB", while
            // 1610612736 bytes gives "1.5GB".
            String pointSub = fileSizeString.endsWith(".0") ? fileSizeString.substring(0, fileSizeString.length() - 2) : fileSizeString;
            return pointSub + "GB";
        } else if (fileSize > 1024 * 1024) {
            fileSizeString = df.format((double) fileSize / 1024 / 1024);
            String pointSub = fileSizeString.endsWith(".0") ? fileSizeString.substring(0, fileSizeString.length() - 2) : fileSizeString;
            return pointSub + "MB";
        } else if (fileSize > 1024) {
            // KB values are cut down, not rounded: 1536 bytes is 1.5 KB and prints "1KB".
            return (int) ((double) fileSize / 1024) + "KB";
        } else
            return (int) (double) fileSize + "B";
    }



    public static String formatDuration(long durationMillis) {
        // The duration is added to a fixed midnight and only the time of day is formatted. The
        // pattern has no day field, so durations of a day or more wrap around.
        Date date = DateFormatter.parse("2000-01-01 00:00:00", "yyyy-MM-dd HH:mm:ss");
        long time = date.getTime();
        time += durationMillis;
        String s = DateFormatter.format(time, "HH:mm:ss");
        // A "00:" hour is removed and then one more leading zero. So 65000 ms gives "00:01:05",
        // then "01:05", then "1:05", and 3725000 ms gives "1:02:05".
        if (s.startsWith("00:")) {
            s = s.substring(3);
        }
        if (s.startsWith("0")) {
            s = s.substring(1);
        }
        return s;
    }

    public static String resolveUrl(String baseUrl, String path) {
        // An empty path returns null, and an empty base returns the path unchanged.
        if (StringUtils.isEmpty(path)) {
            return null;
        } else if (StringUtils.isEmpty(baseUrl)) {
            return path;
        } else {
            baseUrl = baseUrl.trim();
            path = path.trim();
            // Any path starting with "http" is treated as already absolute and returned as is.
            if (path.startsWith("http")) {
                return path;
            } else {
                Uri uri = ContentUtils.parseUri(baseUrl);
                // A root-relative path keeps only the scheme, host and port of the base. The
                // base's own path and query are dropped.
                if (path.startsWith("/")) {
                    int port = uri.getPort();
                    // Uri.getPort returns -1 when the base has no port, so no ":port" part is
                    // added.
                    String portStr = port > 0 ? ":" + port : "";
                    return uri.getScheme() + "://" + uri.getHost() + portStr + path;
                } else {
                    int port = uri.getPort();
                    String portStr = port > 0 ? ":" + port : "";
                    // A base with no path ("http://host") counts as "/".
                    baseUrl = uri.getScheme() + "://" + uri.getHost() + portStr + StringUtils.defaultIfEmpty(uri.getPath(), "/");
                    baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
                    return baseUrl + "/" + path;
                }
            }
        }
    }

    public static String getFileName(String filePath) {
        Uri uri = Uri.parse(filePath);
        // String.split drops trailing empty strings, so a path "/a/b/" still yields "b".
        String[] pathSplit = uri.getPath().split("/");
        return pathSplit[pathSplit.length - 1];
    }




    public static boolean isHttpUrl(String urlString) {
        if (urlString == null) {
            return false;
        }
        return urlString.startsWith("http://") || urlString.startsWith("https://");
    }


    public static boolean matchesPattern(String pattern, String text) {
        if (pattern == null || text == null) {
            return false;
        }
        // With a "*", the whole text must match, and each "*" becomes the lazy ".*?". Every other
        // character keeps its regex meaning, so "*.mp4" matches "video.mp4". Without a "*", this
        // is a plain substring test, so "mp4" matches "a.mp4.txt".
        if (pattern.contains("*")) {
            String regex = pattern.replace("*", ".*?");
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(text);
            if (m != null && m.matches()) {
                return true;
            }
        } else if (text.contains(pattern)) {
            return true;
        }
        return false;
    }



    public static String md5(String str) {
        byte[] digest;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hexString = new StringBuilder(digest.length * 2);
        for (byte aDigest : digest) {
            // Masking gives an unsigned value from 0 to 255. Values below 0x10 get a leading zero,
            // so every byte yields two hex digits and the result is 32 lowercase characters.
            int b = aDigest & 0xFF;
            if (b < 0x10) hexString.append('0');
            hexString.append(Integer.toHexString(b));
        }
        return hexString.toString();
    }


    public static String urlEncode(String str) {
        try {
            // URLEncoder does form encoding, so a space becomes "+".
            return URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if the encoding lookup fails; the input is then returned unencoded.
        return str;
    }




}
