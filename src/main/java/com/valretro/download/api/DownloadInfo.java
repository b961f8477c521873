package com.valretro.download.api;

import com.valretro.download.enums.TaskType;

import java.io.Serializable;
import java.util.Map;

/**
 * What the new-download form edits before a task is added: the url, the page it came from, the
 * request headers and where the file goes.
 */
public class DownloadInfo implements Serializable {
    public String pageUrl;
    public String url;
    public String fileName;
    public Map<String, String> headers;
    public long fileLength;
    public String mimeType;
    public boolean parallel;
    public TaskType taskType;
    // Tree uri string of the folder the finished file is written to.
    public String location;

    public DownloadInfo(String pageUrl, String url) {
        this.pageUrl = pageUrl;
        this.url = url;
    }
}
