package core;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * An SRT subtitle read whole into memory; shift moves the start and end time of every cue, and
 * toString gives the shifted SRT text. Lines other than the timing lines are kept as they are.
 */
public class SubtitleShifter {

    // "00:00:01,500 --> 00:00:03,000", possibly followed by position text.
    private static final Pattern TIMING = Pattern.compile(
            "^(\\d+):(\\d{2}):(\\d{2}),(\\d{3}) --> (\\d+):(\\d{2}):(\\d{2}),(\\d{3})(.*)$");

    private final String[] lines;

    private SubtitleShifter(String[] lines) {
        this.lines = lines;
    }

    /**
     * Reads the whole file now, so the caller may overwrite the same file before toString.
     * Throws when the text holds no cue.
     */
    public static SubtitleShifter create(Context context, Uri uri) throws Exception {
        String text;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            text = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        String[] lines = text.replace("\r\n", "\n").split("\n", -1);
        for (String line : lines) {
            if (TIMING.matcher(line).matches()) {
                return new SubtitleShifter(lines);
            }
        }
        throw new Exception("no srt cue found");
    }

    /**
     * A positive offset shows every cue later; times that would fall below zero become zero.
     */
    public void shift(long offsetMs) {
        for (int i = 0; i < lines.length; i++) {
            Matcher m = TIMING.matcher(lines[i]);
            if (m.matches()) {
                lines[i] = format(toMs(m, 1) + offsetMs) + " --> " + format(toMs(m, 5) + offsetMs) + m.group(9);
            }
        }
    }

    private static long toMs(Matcher m, int group) {
        return Long.parseLong(m.group(group)) * DateUtils.HOUR_IN_MILLIS
                + Long.parseLong(m.group(group + 1)) * DateUtils.MINUTE_IN_MILLIS
                + Long.parseLong(m.group(group + 2)) * DateUtils.SECOND_IN_MILLIS + Long.parseLong(m.group(group + 3));
    }

    private static String format(long ms) {
        ms = Math.max(0, ms);
        return String.format(Locale.US, "%02d:%02d:%02d,%03d",
                ms / DateUtils.HOUR_IN_MILLIS, ms / DateUtils.MINUTE_IN_MILLIS % 60, ms / DateUtils.SECOND_IN_MILLIS % 60, ms % 1000);
    }

    @Override
    public String toString() {
        return String.join("\n", lines);
    }
}
