/*
 * An ActiveAndroid model of table t_plan. Static helpers read rows and update single columns by id
 * through DatabaseLock, and instance methods turn the JSON columns headers and extral into objects
 * and back. Updates write straight to the row without loading it, so a Plan already held keeps its
 * old values; code that needs a current value calls getPlan again, as isAutoEndDue does for
 * liveAutoEnd.
 */
package com.valretro.download.core;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.alibaba.fastjson2.JSON;
import com.valretro.download.m3u8.M3U8ResolutionInfo;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.yt.YtResolutionInfo;

import app.util.DatabaseLock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * One download task as stored. The download process writes progress here and the task list reads
 * it from here, so every value a row shows is a column.
 *
 * type: 1 file, 2 m3u8, 3 m3u8 live, 4 parallel file, 5 mpd, 6 mpd live, 7 flv live, 8 ts live,
 * 9 youtube. status: "Downloading", "Resolution" (waiting for the user's choice), "Merging",
 * "Finish", "Failed" (also a paused task).
 */
@Table(name = "t_plan")
public final class Plan extends Model {
    /**
     * One of the numbers listed in the class comment; changeType sets it together with url.
     */
    @Column(name = "type")
    public int type;

    @Column(name = "url")
    public String url;

    @Column(name = "fileName")
    public String fileName = "";

    /**
     * Written by updateFileSize with the total a parallel download found, and by updateTarget with
     * the finished file's length.
     */
    @Column(name = "fileSize")
    public long fileSize;

    @Column(name = "status")
    public String status = "Downloading";

    @Column(name = "speed")
    public long speed;

    @Column(name = "progress")
    public int progress;

    @Column(name = "progressText")
    public String progressText;

    /**
     * 1 means on: updateLiveAutoEnd writes 1 or 0 and isAutoEndDue compares with 1.
     */
    @Column(name = "liveAutoEnd")
    public int liveAutoEnd;

    @Column(name = "m3u8EncryptMethod")
    public String m3u8EncryptMethod;

    @Column(name = "remark")
    public String remark;

    // JSON of the chosen resolution info (M3U8, MPD or YouTube, by type).
    @Column(name = "extral")
    public String extral;

    // Uri of the finished file.
    @Column(name = "targetUri")
    public String targetUri;

    // Tree uri (or file uri) of the folder the finished file is written to.
    @Column(name = "locationUri")
    public String locationUri;

    // JSON object of the request headers.
    @Column(name = "headers")
    public String headers;

    /**
     * Callers such as isAutoEndDue check the result for null.
     */
    public static Plan getPlan(long id) {
        return DatabaseLock.selectSingle(new Select().from(Plan.class).where("id=?", id));
    }

    public static List<Plan> getPlanList() {
        // Newest task first.
        return DatabaseLock.select(new Select().from(Plan.class).orderBy("id desc"));
    }

    /**
     * set is a column list with ? placeholders, filled from args in order.
     */
    private static void update(long id, String set, Object... args) {
        DatabaseLock.update(new Update(Plan.class).set(set, args).where("id=?", id));
    }

    public static void updateStatus(long id, String status) {
        update(id, "status=?", status);
    }

    public static void updateRemark(long id, String remark) {
        update(id, "remark=?", remark);
    }

    public static void updateM3U8EncryptMethod(long id, String method) {
        update(id, "m3u8EncryptMethod=?", method);
    }

    public static void updateTarget(long id, DocumentFile target) {
        // Uri and size are both taken from the document, so fileSize becomes the finished file's
        // length.
        update(id, "targetUri=?, fileSize=?", target.getUri().toString(), target.length());
    }

    public static void updateLiveAutoEnd(long id, boolean autoEnd) {
        update(id, "liveAutoEnd=?", autoEnd ? 1 : 0);
    }

    public static void updateLocationUri(long id, Uri uri) {
        update(id, "locationUri=?", uri.toString());
    }

    public static void updateExtral(long id, String extral) {
        update(id, "extral=?", extral);
    }

    public static void changeType(long id, String url, int type) {
        update(id, "url=?, type=?", url, type);
    }

    public static void updateFileName(long id, String fileName) {
        update(id, "fileName=?", fileName);
    }

    public static void updateFileSize(long id, long fileSize) {
        update(id, "fileSize=?", fileSize);
    }

    public static void updateProgress(long id, int progress, String progressText, long speed) {
        update(id, "progress=?, progressText=?, speed=?", progress, progressText, speed);
    }

    /**
     * Request headers, never null.
     */
    public Map<String, String> getHeader() {
        // A new map on each call, so changing it does not touch the headers column until setHeader
        // is called.
        Map<String, String> map = new HashMap<>();
        if (StringUtils.isNotEmpty(headers)) {
            Map<String, Object> parsed = JSON.parseObject(headers);
            for (Map.Entry<String, Object> entry : parsed.entrySet()) {
                map.put(entry.getKey(), entry.getValue().toString());
            }
        }
        return map;
    }

    public void setHeader(Map<String, String> header) {
        // A null header clears the column, and getHeader then returns an empty map.
        this.headers = header == null ? null : JSON.toJSONString(header);
    }

    public M3U8ResolutionInfo getExtralM3U8ResolutionInfo() {
        // Each extral getter reads the same column as its own type, so only the one matching the
        // task's type applies; an empty or null column gives null.
        return StringUtils.isEmpty(extral) ? null : JSON.parseObject(extral, M3U8ResolutionInfo.class);
    }

    public void setExtralM3U8ResolutionInfo(M3U8ResolutionInfo info) {
        this.extral = JSON.toJSONString(info);
    }

    public MPDResolutionInfo getExtralMPDResolutionInfo() {
        return StringUtils.isEmpty(extral) ? null : JSON.parseObject(extral, MPDResolutionInfo.class);
    }

    public void setExtralMPDResolutionInfo(MPDResolutionInfo info) {
        this.extral = JSON.toJSONString(info);
    }

    public YtResolutionInfo getExtralYtResolutionInfo() {
        return StringUtils.isEmpty(extral) ? null : JSON.parseObject(extral, YtResolutionInfo.class);
    }

    public void setExtralYtResolutionInfo(YtResolutionInfo info) {
        this.extral = JSON.toJSONString(info);
    }
}
