package core;

import android.content.Context;
import android.net.Uri;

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

    private static final Pattern TIMING = Pattern.compile(
            "^(\\s*)(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})(\\s*-->\\s*)(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})(.*)$");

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
            if (in == null) {
                throw new Exception("cannot open " + uri);
            }
            text = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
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
                lines[i] = m.group(1) + format(toMs(m, 2) + offsetMs) + m.group(6)
                        + format(toMs(m, 7) + offsetMs) + m.group(11);
            }
        }
    }

    private static long toMs(Matcher m, int group) {
        String millis = (m.group(group + 3) + "00").substring(0, 3);
        return Long.parseLong(m.group(group)) * 3600000L + Long.parseLong(m.group(group + 1)) * 60000L
                + Long.parseLong(m.group(group + 2)) * 1000L + Long.parseLong(millis);
    }

    private static String format(long ms) {
        ms = Math.max(0, ms);
        return String.format(Locale.US, "%02d:%02d:%02d,%03d",
                ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    @Override
    public String toString() {
        return String.join("\n", lines);
    }
}
