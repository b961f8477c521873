/*
 * Serves local video files over HTTP on the device's local IP at port 58080. registerVideo reads
 * the file's size and display name through ContentUtils, puts them in a start intent with the Uri
 * and a MIME type, and returns a URL built from the encoded file name. The service starts a
 * WebServer in onCreate and stops it in onDestroy, and each start intent adds one VideoInfo to
 * that server. The port in buildVideoUrl and in onCreate must stay the same.
 */
package app.web;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.server.VideoInfo;
import app.server.WebServer;
import app.util.ContentUtils;
import app.util.DeviceUtils;
import app.util.FileHelper;

import fi.iki.elonen.NanoHTTPD;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class VideoServerService extends Service {
    private static final String TAG = "VideoServerService";

    private WebServer server;

    /**
     * URLEncoder turns spaces into +, so "my clip.mp4" becomes my+clip.mp4 in the path. Since
     * utf-8 is always supported, the rethrow is not expected to run.
     */
    private static String buildVideoUrl(Context context, String fileName) {
        try {
            return "http://" + DeviceUtils.getLocalIp(context) + ":58080/" + URLEncoder.encode(fileName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    public static String registerVideo(Context context, Uri uri) {
        Intent intent = new Intent(context, VideoServerService.class);
        String serveUrl = null;
        intent.putExtra("videoUri", uri.toString());
        String[] fields = new String[] { OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME };
        String[] values = ContentUtils.getFileInfo(context, uri, fields);
        // On failure a toast is shown, nothing is started, and null is returned as the URL.
        if (values == null || values.length != 2) {
            Toast.makeText(context, "fail to read file info", Toast.LENGTH_SHORT).show();
        } else {
            // values[0] is the size and values[1] is the display name, in the order of fields.
            // Long.valueOf throws if the size is not numeric.
            intent.putExtra("fileLength", Long.valueOf(values[0]));
            intent.putExtra("fileName", values[1]);
            intent.putExtra("mimeType", FileHelper.getMimeType(values[1]));

            // startService is asynchronous, so the URL can be returned before the server has
            // registered the video.
            context.startService(intent);
            serveUrl = buildVideoUrl(context, values[1]);
        }

        return serveUrl;
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Web服务创建");
        try {
            server = new WebServer(getApplicationContext(), DeviceUtils.getLocalIp(this), 58080);
            // Uses NanoHTTPD's default socket read timeout, and false runs the server without
            // daemon threads.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        } catch (Exception e) {
            e.printStackTrace();
            // On a failed start the service stops itself; server is null when it could not be
            // made, and a start intent then registers nothing.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "web服务死亡");
        if(server != null) {
            // Stopping the server here frees the port, so a later onCreate can bind it again.
            server.stop();
            server = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VideoInfo info = new VideoInfo();
        info.uri = Uri.parse(intent.getStringExtra("videoUri"));
        info.fileName = intent.getStringExtra("fileName");
        // A missing fileLength extra reads as 0.
        info.fileLength = intent.getLongExtra("fileLength", 0);
        info.mimeType = intent.getStringExtra("mimeType");

        if (server != null) {
            server.addVideo(info);
        }

        Log.d(TAG, "添加视频: " + buildVideoUrl(this, info.fileName));
        // With NOT_STICKY, the system does not recreate the service after killing it until the
        // next start intent arrives.
        return START_NOT_STICKY;
    }
}
