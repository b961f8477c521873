/*
 * Loads the device's video list from the Android media store on a background task, optionally
 * filtered to one album and ordered by a column the caller picks. loadVideos builds the
 * projection, the selection clause with its bound arguments, and the sort clause. It then runs the
 * query inside DialogTask, turns each row into a VideoDTO with formatted duration, size and date,
 * and hands the finished list to the consumer from onResult. A video with no bucket name gets
 * album "0", the same value the album filter uses to select such videos.
 */
package app.video;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

import com.velvino.video.VideoDTO;

import app.util.CommonUtils;
import app.util.DateFormatter;
import app.util.DialogTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class VideoQuery {

    /**
     * An empty or null album means no album filter; the defaults sort by modification time, newest
     * first.
     */
    public static class QueryOptions {

        public String album;

        /**
         * orderColumn and orderDirection are joined with one space into the query's sort clause.
         */
        public String orderColumn = MediaStore.Video.Media.DATE_MODIFIED;
        public String orderDirection = "desc";

    }

    public static void loadVideos(Activity activity, QueryOptions queryOptions, Consumer<List<VideoDTO>> consumer) {
        DialogTask.TaskConfig taskConfig = new DialogTask.TaskConfig();
        // The task runs without showing a dialog.
        taskConfig.showDialog = false;
        DialogTask.execute(activity, taskConfig, new DialogTask.TaskCallback() {
            @Override
            public Object doInBackground(DialogTask.TaskRunner taskRunner) {
                List<VideoDTO> videos = new ArrayList<>();
                List<String> projectionList = new LinkedList<>();
                projectionList.add(MediaStore.Video.Media._ID);
                projectionList.add(MediaStore.Video.Media.DISPLAY_NAME);
                projectionList.add(MediaStore.Video.Media.DURATION);
                projectionList.add(MediaStore.Video.Media.SIZE);
                projectionList.add(MediaStore.Video.Media.DATE_MODIFIED);
                projectionList.add(MediaStore.Video.Media.WIDTH);
                projectionList.add(MediaStore.Video.Media.HEIGHT);
                projectionList.add(MediaStore.Video.Media.MIME_TYPE);
                projectionList.add(MediaStore.Video.Media.RESOLUTION);
                projectionList.add(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                StringBuilder selection = new StringBuilder();
                // This always-present base condition lets each later condition start with " and ".
                selection.append(MediaStore.Video.Media.SIZE).append(">=0");
                List<String> selectionArgs = new LinkedList<>();
                if (StringUtils.isNotEmpty(queryOptions.album)) {
                    // "0" stands for videos that belong to no album
                    if ("0".equals(queryOptions.album)) {
                        selection.append(" and (").append(MediaStore.Video.Media.BUCKET_DISPLAY_NAME).append(" is null or ")
                                .append(MediaStore.Video.Media.BUCKET_DISPLAY_NAME).append("='')");
                    }
                    else {
                        // Other album names go in as a bound argument, so the name is never
                        // spliced into the clause text.
                        selection.append(" and ").append(MediaStore.Video.Media.BUCKET_DISPLAY_NAME).append("=?");
                        selectionArgs.add(queryOptions.album);
                    }
                }
                String sortOrder = queryOptions.orderColumn + " " + queryOptions.orderDirection;
                // The cursor is closed by try-with-resources once every row has been read.
                try (Cursor cursor = activity.getApplicationContext().getContentResolver()
                        .query(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                projectionList.toArray(new String[projectionList.size()]),
                                selection.toString(),
                                selectionArgs.toArray(new String[selectionArgs.size()]),
                                sortOrder
                        )
                ) {
                    while (cursor.moveToNext()) {
                        VideoDTO videoDTO = new VideoDTO();
                        videoDTO.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                        videoDTO.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                        videoDTO.duration = CommonUtils.formatDuration(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                        videoDTO.size = CommonUtils.formatFileSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
                        // DATE_MODIFIED is stored in seconds, so it is multiplied by 1000 to give
                        // the milliseconds the formatter is passed; for example 1,500 s becomes
                        // 1,500,000 ms.
                        videoDTO.addDate = DateFormatter.format(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)) * 1000L, "yyyy-MM-dd");
                        videoDTO.width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                        videoDTO.height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                        videoDTO.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                        videoDTO.album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                        // albumValue keeps the raw bucket name, while album may be replaced by "0"
                        // below.
                        videoDTO.albumValue = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                        videoDTO.resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                        // The per-video content URI is the collection URI with the row id
                        // appended.
                        videoDTO.uri = ContentUris.withAppendedId(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoDTO.id
                        ).toString();
                        // Rows with a null or empty bucket name get album "0", matching the
                        // no-album filter above.
                        if (StringUtils.isEmpty(videoDTO.albumValue)) {
                            videoDTO.album = "0";
                        }
                        videos.add(videoDTO);
                    }
                }
                return videos;
            }

            @Override
            public void onResult(Object result) {
                // The result is the list returned by doInBackground, so the cast matches what that
                // method returns.
                consumer.accept((List<VideoDTO>) result);
            }
        });
    }

}
