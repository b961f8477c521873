/*
 * Wraps platform calls: build facts, clipboard access, the Wi-Fi address, and intents that hand a
 * URL, file, text or mail to other apps. Every intent goes through start, which adds the new-task
 * flag when the context is not an Activity; apart from the chooser ones, an intent no app handles
 * makes startActivity throw ActivityNotFoundException to the caller.
 */
package app.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Device facts and the system apps the app hands work to (browser, store, mail, share, viewers,
 * clipboard).
 */
public final class DeviceUtils {

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getCpuInfo() {
        return String.join(",", Build.SUPPORTED_ABIS);
    }

    /**
     * Android refuses to start an activity from a non-Activity context, such as the application,
     * without FLAG_ACTIVITY_NEW_TASK.
     */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The store app's page of the package.
     */
    public static void openStore(Context context, String packageName) {
        // The market scheme is opened like any URL, so it depends on an installed app handling
        // market links.
        openUrl(context, "market://details?id=" + packageName);
    }

    /**
     * Offers the apps that play the media URL.
     */
    public static void openWith(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        start(context, Intent.createChooser(intent, null));
    }

    /**
     * Opens a file of the app in another app through the app's FileProvider.
     */
    public static void openFile(Context context, String path) {
        File file = new File(path);
        // The authority must equal the one the manifest declares for the FileProvider, and the
        // file must lie under one of its configured paths, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, FileHelper.getMimeType(file.getName()));
        // Without this grant the receiving app could not read the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, Intent.createChooser(intent, null));
    }

    public static void shareText(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, Intent.createChooser(intent, subject));
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        // A null recipient still gives a plain mailto: Uri, leaving the address to the user.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : to)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, intent);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * The clipboard's text, "" when it holds none.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = manager.getPrimaryClip();
        if (clip == null) {
            return "";
        }
        // Only the first item is read; coerceToText turns a Uri or intent item into text too.
        return clip.getItemAt(0).coerceToText(context).toString();
    }

    /**
     * The device's Wi-Fi IPv4 address, where other devices on the network reach it, or 127.0.0.1
     * when it has none.
     */
    public static String getLocalIp(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return "127.0.0.1";
        }
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }
}
