// Stand-in for the opensub4j OpenSubtitles client (com.github.wtekiela.opensub4j; the only published
// version, 0.2.3, lacks the LoginResponse / ListResponse API that app/subtitle/SubtitleService calls).
// One search result. Its getters are what fastjson2 writes when SubtitleDownloadActivity passes
// the list on: fileName, subtitleSize, zipDownloadLink, downloadsNo, language, subtitleRating, format.
package com.github.wtekiela.opensub4j.response;

public class SubtitleInfo {
    private final String fileName;
    private final int subtitleSize;
    private final String zipDownloadLink;
    private final int downloadsNo;
    private final String language;
    private final double subtitleRating;
    private final String format;

    public SubtitleInfo(String fileName, int subtitleSize, String zipDownloadLink, int downloadsNo,
                        String language, double subtitleRating, String format) {
        this.fileName = fileName;
        this.subtitleSize = subtitleSize;
        this.zipDownloadLink = zipDownloadLink;
        this.downloadsNo = downloadsNo;
        this.language = language;
        this.subtitleRating = subtitleRating;
        this.format = format;
    }

    public String getFileName() {
        return fileName;
    }

    public int getSubtitleSize() {
        return subtitleSize;
    }

    public String getZipDownloadLink() {
        return zipDownloadLink;
    }

    public int getDownloadsNo() {
        return downloadsNo;
    }

    public String getLanguage() {
        return language;
    }

    public double getSubtitleRating() {
        return subtitleRating;
    }

    public String getFormat() {
        return format;
    }
}
