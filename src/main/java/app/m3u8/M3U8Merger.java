package app.m3u8;

import android.content.Context;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.valretro.download.api.MergeResult;
import com.valretro.download.core.AbstractDownloader;
import com.valretro.download.core.Plan;
import com.valretro.download.m3u8.M3U8MergeData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Turns a downloaded HLS task (its local playlist and subtitle playlists) into the plan's file
 * with FFmpeg, on a thread of its own. type: "without-transcoding" copies the streams, "software"
 * and "hardware" re-encode the video; audioCodec: "copy" or "aac". The FFmpeg output goes to the
 * task folder's "log". andThen gets the result once.
 */
public final class M3U8Merger {
    private static final String TAG = "M3U8Merger";

    public static void merge(Context context, M3U8MergeData data, String type, String audioCodec, Consumer<MergeResult> andThen) {
        mergeAsync(TAG, () -> mergeNow(context, data, type, audioCodec), andThen);
    }

    /**
     * Runs merge on a thread of its own and gives andThen its result, or for an error a failed
     * result with the error's message (logged under tag).
     */
    public static void mergeAsync(String tag, Callable<MergeResult> merge, Consumer<MergeResult> andThen) {
        new Thread(() -> {
            MergeResult result;
            try {
                result = merge.call();
            } catch (Exception e) {
                Log.e(tag, "merge failed", e);
                result = new MergeResult(false, e.getMessage());
            }
            andThen.accept(result);
        }).start();
    }

    private static MergeResult mergeNow(Context context, M3U8MergeData data, String type, String audioCodec) throws Exception {
        long taskId = data.plan.getId();
        String taskDir = AbstractDownloader.getTaskDir(context, taskId);
        File out = outputFile(taskDir, data.plan);

        List<String> args = new ArrayList<>();
        args.add("-y");
        args.add("-allowed_extensions");
        args.add("ALL");
        args.add("-i");
        args.add(data.m3u8File.getAbsolutePath());
        List<File> subtitles = data.subtitleFileList != null ? data.subtitleFileList : new ArrayList<>();
        for (File subtitle : subtitles) {
            args.add("-allowed_extensions");
            args.add("ALL");
            args.add("-i");
            args.add(subtitle.getAbsolutePath());
        }
        args.add("-map");
        args.add("0:v?");
        args.add("-map");
        args.add("0:a?");
        for (int i = 0; i < subtitles.size(); i++) {
            args.add("-map");
            args.add((i + 1) + ":s?");
        }
        addCodecs(args, type, audioCodec);
        if (!subtitles.isEmpty()) {
            args.add("-c:s");
            args.add(isMp4(out) ? "mov_text" : "copy");
        }
        args.add(out.getAbsolutePath());

        if (!runFFmpeg(taskDir, args)) {
            return new MergeResult(false, "merge failed, see the log");
        }
        return deliver(context, data.plan, out);
    }

    /**
     * Video and audio codec options for a merge mode.
     */
    public static void addCodecs(List<String> args, String type, String audioCodec) {
        args.add("-c:v");
        if ("software".equals(type)) {
            args.add("libx264");
        } else if ("hardware".equals(type)) {
            args.add("h264_mediacodec");
        } else {
            args.add("copy");
        }
        args.add("-c:a");
        args.add("aac".equals(audioCodec) ? "aac" : "copy");
    }

    /**
     * The merged file in the task folder, with the extension of the plan's file name (mp4 when it
     * has none).
     */
    public static File outputFile(String taskDir, Plan plan) {
        String ext = FilenameUtils.getExtension(StringUtils.defaultString(plan.fileName));
        File out = new File(taskDir + "merged." + (StringUtils.isEmpty(ext) ? "mp4" : ext.toLowerCase()));
        out.delete();
        return out;
    }

    private static boolean isMp4(File file) {
        String ext = FilenameUtils.getExtension(file.getName());
        return ext.equals("mp4") || ext.equals("m4v") || ext.equals("mov");
    }

    /**
     * Runs FFmpeg and writes the command, its output and exit code to taskDir + "log".
     */
    public static synchronized boolean runFFmpeg(String taskDir, List<String> args) throws IOException {
        Log.d(TAG, "ffmpeg " + String.join(" ", args));
        int rc = FFmpeg.execute(args.toArray(new String[0]));
        String log = "ffmpeg " + String.join(" ", args) + "\n\n" + Config.getLastCommandOutput() + "\n\nexit code " + rc + "\n";
        FileUtils.writeStringToFile(new File(taskDir + "log"), log, StandardCharsets.UTF_8);
        return rc == 0;
    }

    /**
     * Moves the merged file into the plan's folder and makes it the plan's target.
     */
    public static MergeResult deliver(Context context, Plan plan, File out) throws IOException {
        if (!out.exists() || out.length() == 0) {
            return new MergeResult(false, "merge produced no file, see the log");
        }
        DocumentFile df = AbstractDownloader.toDocumentFile(context, plan, out);
        Plan.updateTarget(plan.getId(), df);
        return new MergeResult(true, null);
    }
}
