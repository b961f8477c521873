package app.server;

import android.net.Uri;

/**
 * A local video the web server hands out under its file name.
 */
public class VideoInfo {
    public Uri uri;
    public String fileName;
    public long fileLength;
    public String mimeType;
}
