/*
 * Builds the download service's ongoing foreground notification, showing the running task count
 * and their summed speed, with a "stop all" action. Pressing that action broadcasts to this
 * receiver, which sends DownloadService a "StopAll" command. Each call to updateNotification
 * rebuilds the whole notification from the given tasks.
 */
package com.valretro.download.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valretro.download.core.AbstractDownloader;

import app.R;
import app.util.CommonUtils;

import java.util.Collection;

/**
 * The download service's ongoing notification (running task count and total speed) and its
 * "stop all" action, which ends the service and with it every task.
 */
public final class DownloadNotificationReceiver extends BroadcastReceiver {
    public static final String ACTION_STOP_ALL = "com.valretro.download.STOP_ALL";
    private static final String CHANNEL_ID = "download";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_STOP_ALL.equals(intent.getAction())) {
            // Any action other than Start/Stop/Finish makes the service stop itself.
            context.startService(new Intent(context, DownloadService.class).putExtra("action", "StopAll"));
        }
    }

    public static void updateNotification(DownloadService service, Collection<AbstractDownloader> tasks) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel. The channel is created only when missing,
        // and low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.download_channel_name), NotificationManager.IMPORTANCE_LOW));
        }

        // Speeds are added per task, so tasks at 300 and 700 bytes per second show as the
        // formatted size of 1000, followed by " / s".
        long speed = 0;
        for (AbstractDownloader task : tasks) {
            speed += task.getProgressInfo().getSpeed();
        }

        Intent stopIntent = new Intent(service, DownloadNotificationReceiver.class).setAction(ACTION_STOP_ALL);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across refreshes.
        // FLAG_IMMUTABLE is what newer Android versions demand of a PendingIntent.
        PendingIntent stop = PendingIntent.getBroadcast(service, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(service, CHANNEL_ID) : new Notification.Builder(service);
        Notification notification = builder
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.download_notification_title, tasks.size()))
                .setContentText(CommonUtils.formatFileSize(speed) + " / s")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(0, service.getString(R.string.download_stop_all), stop).build())
                .build();
        // Every call uses the same id, so repeated calls replace the notification instead of
        // adding new ones. setOnlyAlertOnce keeps these updates from alerting again.
        service.startForeground(NOTIFICATION_ID, notification);
    }
}
