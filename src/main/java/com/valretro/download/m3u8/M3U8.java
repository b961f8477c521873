/*
 * Turns playlist text into lists of segments, variants and renditions in one pass. Tag state such
 * as the current key, init map, byte range and media sequence is carried forward until the uri
 * line it applies to. Each uri line becomes a variant when a STREAM-INF is pending; otherwise it
 * becomes a segment that takes a copy of that state, after which the per-segment state is reset.
 * The query methods classify the result, and toLocalM3U8File writes a playlist for the segment
 * files already held in workDir.
 */
package com.valretro.download.m3u8;

import com.alibaba.fastjson2.annotation.JSONField;

import app.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A parsed HLS playlist: a master playlist (variants and renditions) or a media playlist
 * (segments). Every uri is made absolute against the playlist url given to parse.
 */
public class M3U8 implements Serializable {
    public String m3u8Url;
    public double targetDuration;
    public String playlistType;
    /**
     * Set by #EXT-X-ENDLIST; together with playlistType it decides isLive.
     */
    public boolean endList;

    public List<ExtInf> EXT_INF_LIST = new ArrayList<>();
    public List<ExtXStreamInf> EXT_X_STREAM_INF_LIST = new ArrayList<>();
    public List<ExtXMedia> EXT_X_MEDIA_LIST = new ArrayList<>();

    public static M3U8 parse(String url, String content) throws IOException {
        // Leading whitespace is allowed before #EXTM3U; null or any other text is rejected.
        if (content == null || !content.trim().startsWith("#EXTM3U")) {
            throw new IOException("not a m3u8 playlist: " + url);
        }

        M3U8 m3u8 = new M3U8();
        m3u8.m3u8Url = url;

        // key and map stay in force for all later segments until the next KEY or MAP tag, and
        // keyHasIv records whether that key set its own IV.
        ExtXKey key = null;
        boolean keyHasIv = false;
        ExtXMap map = null;
        ExtInf segment = null;
        ExtXStreamInf streamInf = null;
        boolean discontinuity = false;
        // An offset of -1 means the last BYTERANGE gave no @offset; a length of 0 means no range.
        long rangeLength = 0, rangeOffset = -1;
        String lastRangeUrl = null;
        long lastRangeEnd = 0;
        // Media sequence number of the next segment: the IV of a key without one.
        long sequence = 0;

        // Splits on LF, CRLF or a lone CR.
        for (String raw : content.split("\\r?\\n|\\r")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#")) {
                int colon = line.indexOf(':');
                // Tags without a value, such as #EXT-X-ENDLIST, keep the whole line as the tag and
                // get an empty value.
                String tag = colon < 0 ? line : line.substring(0, colon);
                String value = colon < 0 ? "" : line.substring(colon + 1);
                switch (tag) {
                    case "#EXT-X-TARGETDURATION":
                        m3u8.targetDuration = parseDouble(value);
                        break;
                    case "#EXT-X-MEDIA-SEQUENCE":
                        // An unparsable number restarts the count at 0.
                        sequence = parseLong(value, 0);
                        break;
                    case "#EXT-X-PLAYLIST-TYPE":
                        m3u8.playlistType = value.trim();
                        break;
                    case "#EXT-X-ENDLIST":
                        m3u8.endList = true;
                        break;
                    case "#EXT-X-DISCONTINUITY":
                        discontinuity = true;
                        break;
                    case "#EXTINF": {
                        segment = new ExtInf();
                        int comma = value.indexOf(',');
                        // "#EXTINF:9.009,Intro" gives 9.009; the title after the comma is dropped
                        // and a bad number becomes 0.
                        segment.duration = parseDouble(comma < 0 ? value : value.substring(0, comma));
                        break;
                    }
                    case "#EXT-X-BYTERANGE": {
                        // "1000@2000" gives length 1000 at offset 2000, while "1000" alone leaves
                        // the offset at -1 so the segment continues the previous range.
                        String[] parts = value.trim().split("@");
                        rangeLength = parseLong(parts[0], 0);
                        rangeOffset = parts.length > 1 ? parseLong(parts[1], 0) : -1;
                        break;
                    }
                    case "#EXT-X-KEY": {
                        Map<String, String> attrs = parseAttributes(value);
                        String method = attrs.get("METHOD");
                        // A missing METHOD or METHOD=NONE ends encryption for the following
                        // segments.
                        if (method == null || "NONE".equals(method)) {
                            key = null;
                        } else {
                            key = new ExtXKey();
                            key.METHOD = method;
                            key.URI = CommonUtils.resolveUrl(url, attrs.get("URI"));
                            key.IV = attrs.get("IV");
                            keyHasIv = StringUtils.isNotEmpty(key.IV);
                        }
                        break;
                    }
                    case "#EXT-X-MAP": {
                        Map<String, String> attrs = parseAttributes(value);
                        map = new ExtXMap();
                        map.URI = CommonUtils.resolveUrl(url, attrs.get("URI"));
                        String range = attrs.get("BYTERANGE");
                        if (StringUtils.isNotEmpty(range)) {
                            String[] parts = range.split("@");
                            map.byteRangeLength = parseLong(parts[0], 0);
                            // Unlike a segment range, a map range without an offset starts at 0.
                            map.byteRangeOffset = parts.length > 1 ? parseLong(parts[1], 0) : 0;
                        }
                        break;
                    }
                    case "#EXT-X-MEDIA": {
                        Map<String, String> attrs = parseAttributes(value);
                        ExtXMedia media = new ExtXMedia();
                        media.TYPE = attrs.get("TYPE");
                        media.GROUP_ID = attrs.get("GROUP-ID");
                        media.NAME = attrs.get("NAME");
                        media.LANGUAGE = attrs.get("LANGUAGE");
                        media.URI = CommonUtils.resolveUrl(url, attrs.get("URI"));
                        media.CHANNELS = attrs.get("CHANNELS");
                        m3u8.EXT_X_MEDIA_LIST.add(media);
                        break;
                    }
                    case "#EXT-X-STREAM-INF": {
                        Map<String, String> attrs = parseAttributes(value);
                        // Held until the next uri line, which supplies the variant url.
                        streamInf = new ExtXStreamInf();
                        streamInf.BANDWIDTH = attrs.get("BANDWIDTH");
                        streamInf.CODECS = attrs.get("CODECS");
                        streamInf.RESOLUTION = attrs.get("RESOLUTION");
                        streamInf.AUDIO = attrs.get("AUDIO");
                        streamInf.SUBTITLES = attrs.get("SUBTITLES");
                        break;
                    }
                    default:
                        break;
                }
                continue;
            }

            // A uri line: the variant of the preceding STREAM-INF, or a media segment.
            String uri = CommonUtils.resolveUrl(url, line);
            // A pending variant takes the uri ahead of any pending EXTINF, which then stays for
            // the next uri line.
            if (streamInf != null) {
                streamInf.url = uri;
                m3u8.EXT_X_STREAM_INF_LIST.add(streamInf);
                streamInf = null;
                continue;
            }
            // A uri without a preceding EXTINF still becomes a segment, with duration 0.
            if (segment == null) {
                segment = new ExtInf();
            }
            segment.url = uri;
            segment.discontinuity = discontinuity;
            if (rangeLength > 0) {
                // Without an offset the sub-range starts where the previous one of the same
                // resource ended.
                long offset = rangeOffset >= 0 ? rangeOffset : (uri.equals(lastRangeUrl) ? lastRangeEnd : 0);
                // Example: BYTERANGE:500@0 and then BYTERANGE:300 on the same uri give offsets 0
                // and 500, leaving lastRangeEnd at 800; on a different uri the second range would
                // start at 0.
                segment.byteRangeLength = rangeLength;
                segment.byteRangeOffset = offset;
                lastRangeUrl = uri;
                lastRangeEnd = offset + rangeLength;
            }
            if (key != null) {
                // Copied per segment so a derived IV belongs only to this segment.
                segment.extXKey = key.copy();
                if (!keyHasIv) {
                    // Sequence 26 becomes "0x" followed by 30 zeros and "1a", a 32-digit hex
                    // value.
                    segment.extXKey.IV = String.format("0x%032x", sequence);
                }
            }
            // The same map object is shared by all segments it covers.
            segment.extXMap = map;
            m3u8.EXT_INF_LIST.add(segment);

            // Only the per-segment state is reset here; key and map carry over, and the sequence
            // advances once per segment.
            segment = null;
            discontinuity = false;
            rangeLength = 0;
            rangeOffset = -1;
            sequence++;
        }
        return m3u8;
    }

    /**
     * Parses an attribute list such as BANDWIDTH=800000,CODECS="avc1.4d401e,mp4a.40.2"; quoted
     * values keep their commas and lose their quotes.
     */
    static Map<String, String> parseAttributes(String text) {
        // Keeps insertion order, and a repeated name keeps its last value.
        Map<String, String> attrs = new LinkedHashMap<>();
        int i = 0, n = text.length();
        while (i < n) {
            // Stops when no further '=' follows, so any text after the last attribute is ignored.
            int eq = text.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String name = text.substring(i, eq).trim();
            int j = eq + 1;
            String value;
            if (j < n && text.charAt(j) == '"') {
                int end = text.indexOf('"', j + 1);
                // An unclosed quote takes the rest of the text.
                if (end < 0) {
                    end = n;
                }
                value = text.substring(j + 1, end);
                j = end + 1;
                // Anything between the closing quote and the next comma is skipped.
                int comma = text.indexOf(',', j);
                j = comma < 0 ? n : comma + 1;
            } else {
                int comma = text.indexOf(',', j);
                int end = comma < 0 ? n : comma;
                // Unquoted values are trimmed; quoted ones are kept as written.
                value = text.substring(j, end).trim();
                j = comma < 0 ? n : comma + 1;
            }
            attrs.put(name, value);
            i = j;
        }
        return attrs;
    }

    /**
     * Any failure, including a null value, returns def.
     */
    private static long parseLong(String value, long def) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Returns 0 for a null or unparsable value.
     */
    private static double parseDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    @JSONField(serialize = false)
    public boolean isMaster() {
        // Any variant makes the playlist a master playlist.
        return !EXT_X_STREAM_INF_LIST.isEmpty();
    }

    /**
     * A media playlist that may still grow: no #EXT-X-ENDLIST and not declared VOD.
     */
    @JSONField(serialize = false)
    public boolean isLive() {
        // Example: a media playlist with neither #EXT-X-ENDLIST nor a PLAYLIST-TYPE counts as
        // live, and so does an EVENT playlist without ENDLIST.
        return !isMaster() && !endList && !"VOD".equals(playlistType);
    }

    @JSONField(serialize = false)
    public boolean isEncrypted() {
        return getEncryptMethod() != null;
    }

    @JSONField(serialize = false)
    public String getEncryptMethod() {
        // The first segment that carries a key decides; unencrypted segments before it are passed
        // over, and methods of later segments are not compared.
        for (ExtInf extInf : EXT_INF_LIST) {
            if (extInf.extXKey != null) {
                return extInf.extXKey.METHOD;
            }
        }
        return null;
    }

    /**
     * Renditions of one TYPE ("AUDIO", "SUBTITLES") in one GROUP-ID; empty, never null, when the
     * group is null or unknown.
     */
    public List<ExtXMedia> getGroupExtXMedia(String type, String groupId) {
        List<ExtXMedia> list = new ArrayList<>();
        if (groupId == null) {
            return list;
        }
        for (ExtXMedia media : EXT_X_MEDIA_LIST) {
            // The TYPE comparison accepts null on both sides; GROUP-ID must match exactly.
            if (StringUtils.equals(type, media.TYPE) && groupId.equals(media.GROUP_ID)) {
                list.add(media);
            }
        }
        return list;
    }

    /**
     * Writes a VOD media playlist naming the downloaded segment files in workDir by their bare
     * names, so it must stay in workDir. Keys, maps and byte ranges are left out: the files are
     * already decrypted and prefixed with their init section. Segments without a file are
     * skipped; with none at all no playlist is written.
     */
    public void toLocalM3U8File(File out, String workDir) throws IOException {
        StringBuilder strb = new StringBuilder();
        // Starts at the playlist's own target, so the written target is never below it.
        double maxDuration = targetDuration;
        int count = 0;
        for (ExtInf extInf : EXT_INF_LIST) {
            if (!new File(workDir + extInf.getFileName()).exists()) {
                continue;
            }
            if (extInf.discontinuity && count > 0) {
                strb.append("#EXT-X-DISCONTINUITY\n");
            }
            strb.append("#EXTINF:").append(extInf.duration).append(",\n");
            strb.append(extInf.getFileName()).append("\n");
            maxDuration = Math.max(maxDuration, extInf.duration);
            count++;
        }
        if (count == 0) {
            // With no segment files, out is deleted so no old playlist remains in its place.
            out.delete();
            return;
        }
        // The target is the longest duration rounded up: a 6.006 s segment with a target of 6
        // gives 7.
        String head = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (long) Math.ceil(maxDuration)
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n";
        FileUtils.writeStringToFile(out, head + strb + "#EXT-X-ENDLIST\n", StandardCharsets.UTF_8);
    }
}
