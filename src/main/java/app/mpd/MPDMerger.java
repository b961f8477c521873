package app.mpd;

import android.content.Context;

import com.valretro.download.api.MergeResult;
import com.valretro.download.core.AbstractDownloader;
import com.valretro.download.mpd.MPDMergeData;

import app.m3u8.M3U8Merger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;

/**
 * Turns a downloaded DASH task into the plan's file on a thread of its own: each track's pieces
 * (init section first) are joined into one file, and FFmpeg muxes the tracks. Modes and codecs as
 * in M3U8Merger; the FFmpeg output goes to the task folder's "log". andThen gets the result once.
 */
public final class MPDMerger {
    private static final String TAG = "MPDMerger";

    public static void merge(Context context, MPDMergeData data, String type, String audioCodec, Consumer<MergeResult> andThen) {
        M3U8Merger.mergeAsync(TAG, () -> mergeNow(context, data, type, audioCodec), andThen);
    }

    private static MergeResult mergeNow(Context context, MPDMergeData data, String type, String audioCodec) throws Exception {
        String taskDir = AbstractDownloader.getTaskDir(context, data.plan.getId());
        File out = M3U8Merger.outputFile(taskDir, data.plan);
        File video = join(data.videoFileList, new File(taskDir + "track_video"));
        File audio = join(data.audioFileList, new File(taskDir + "track_audio"));
        if (video == null && audio == null) {
            return new MergeResult(false, "nothing downloaded to merge");
        }

        List<File> tracks = new ArrayList<>();
        for (File track : new File[]{video, audio}) {
            if (track != null) {
                tracks.add(track);
            }
        }
        List<String> args = new ArrayList<>();
        args.add("-y");
        for (File track : tracks) {
            args.add("-i");
            args.add(track.getAbsolutePath());
        }
        for (int i = 0; i < tracks.size(); i++) {
            args.add("-map");
            args.add(String.valueOf(i));
        }
        M3U8Merger.addCodecs(args, type, audioCodec);
        args.add(out.getAbsolutePath());

        boolean ok = M3U8Merger.runFFmpeg(taskDir, args);
        if (video != null) {
            video.delete();
        }
        if (audio != null) {
            audio.delete();
        }
        if (!ok) {
            return new MergeResult(false, "merge failed, see the log");
        }
        return M3U8Merger.deliver(context, data.plan, out);
    }

    /**
     * Joins the existing pieces in order into out; null when there is none.
     */
    private static File join(List<File> pieces, File out) throws IOException {
        boolean any = false;
        try (OutputStream os = new FileOutputStream(out)) {
            for (File piece : pieces) {
                if (piece.exists()) {
                    try (InputStream in = new FileInputStream(piece)) {
                        IOUtils.copy(in, os);
                    }
                    any = true;
                }
            }
        }
        if (!any) {
            out.delete();
            return null;
        }
        return out;
    }
}
