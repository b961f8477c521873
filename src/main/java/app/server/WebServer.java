/*
 * Answers each HTTP request by looking up the video registered under the path without its leading
 * slash and reading it through the content resolver from its Uri. A range request is cut to the
 * asked bytes and reported in Content-Range; a start past the end gives 416 with the file length.
 * The map of videos is shared between addVideo and the server's request threads.
 */
package app.server;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the registered videos at "/<fileName>", honouring a "Range: bytes=a-" or "bytes=a-b" header
 * with 206.
 */
public class WebServer extends NanoHTTPD {

    private final Context context;
    // addVideo runs on the main thread, serve on the server's threads.
    private final Map<String, VideoInfo> videos = new ConcurrentHashMap<>();

    public WebServer(Context context, String hostname, int port) {
        super(hostname, port);
        this.context = context;
    }

    /**
     * A later video with the same file name replaces the earlier one.
     */
    public void addVideo(VideoInfo info) {
        videos.put(info.fileName, info);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // The uri is already url-decoded, so "my+clip.mp4" arrives as "my clip.mp4".
        VideoInfo info = videos.get(session.getUri().substring(1));
        if (info == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        long length = info.fileLength;
        long start = 0;
        // end is inclusive, so a full response runs from 0 to length - 1.
        long end = length - 1;
        String range = session.getHeaders().get("range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            // With "bytes=100-" parts is ["100", ""] and end stays length - 1; with
            // "bytes=100-199" on a 150-byte file end is clamped to 149.
            String[] parts = range.substring(6).split("-", 2);
            start = Long.parseLong(parts[0]);
            if (parts.length > 1 && !parts[1].isEmpty()) {
                end = Math.min(Long.parseLong(parts[1]), length - 1);
            }
            // For a 50-byte file, "bytes=60-" gives start 60 and end 49, so the request gets 416.
            if (start > end) {
                Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                response.addHeader("Content-Range", "bytes */" + length);
                return response;
            }
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(info.uri);
            // skipFully throws an EOFException if the content holds fewer than start bytes, which
            // ends in the 500 response below.
            IOUtils.skipFully(in, start);
            Response response = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                    info.mimeType, in, end - start + 1);
            response.addHeader("Accept-Ranges", "bytes");
            if (partial) {
                response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            return response;
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
