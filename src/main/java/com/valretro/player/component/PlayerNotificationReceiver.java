/*
 * Shows a silent media-style notification with Previous, Play or Pause, Next and Close buttons,
 * and turns taps on those buttons back into calls on a shared ExoPlayer. register stores the
 * player and the activity to open in static fields, so it must run before buildNotification, which
 * reads the player's playing state to choose between Play and Pause; the notification has to be
 * rebuilt for that button to follow playback. Each button is a broadcast PendingIntent aimed at
 * this receiver and carrying an action string, and onReceive dispatches on that string. Every post
 * and cancel uses id 1000, so a new build replaces the shown notification.
 */
package com.valretro.player.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayer;

import org.apache.commons.lang3.StringUtils;

import core.DrawableRes;

public class PlayerNotificationReceiver extends BroadcastReceiver {

    /**
     * Static because the system creates a new receiver instance for each broadcast. It is set only
     * by register; onReceive ignores broadcasts while it is null, but buildNotification reads it
     * without a check.
     */
    private static ExoPlayer player;
    /**
     * When null the notification gets no tap action that opens an activity.
     */
    private static Class<?> activityClass;

    /**
     * 取消视频播放通知
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same id that buildNotification posts under, so this removes the player notification.
        notificationManager.cancel(1000);
    }

    /**
     * Must be called before buildNotification; a later call replaces the player and activity for
     * all future builds and broadcasts.
     */
    public static void register(Class<?> _activityClass, ExoPlayer _player) {
        activityClass = _activityClass;
        player = _player;
    }

    /**
     * 构建通知
     */
    public static Notification buildNotification(Context context, String title, String content, MediaSessionCompat mediaSession) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only on the first call; later calls find it and skip this block.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel("PlayerController");
        if (notificationChannel == null) {
            String channelName = "PlayerController";
            String channelId = "PlayerController";
            // Low importance together with no sound, vibration or lights keeps repeated rebuilds
            // silent.
            notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            //显示角标
            notificationChannel.setShowBadge(false);
            //指示灯
            notificationChannel.enableLights(false);
            //声音
            notificationChannel.setSound(null, null);
            //震动
            notificationChannel.enableVibration(false);
            //锁屏显示通知
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Must use the same channel id as the channel created above.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "PlayerController");
        builder.setSmallIcon(DrawableRes.notificationIcon);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        builder.setShowWhen(false);
        builder.setAutoCancel(false);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        // Indexes 0, 1 and 2 are the first three actions added below, in order Previous, Play or
        // Pause, Next; Close shows only in the expanded view.
        mediaStyle.setShowActionsInCompactView(0, 1, 2);
        mediaStyle.setMediaSession(mediaSession.getSessionToken());
        builder.setStyle(mediaStyle);

        if (activityClass != null) {
            Intent intent = new Intent(context, activityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT replaces any earlier activity PendingIntent with request code
            // 1000.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1000, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }


        // All broadcast PendingIntents share request code 1000 but differ by action, so each is a
        // separate PendingIntent and FLAG_CANCEL_CURRENT replaces only the one with the same
        // action.
        Intent intent = new Intent(context, PlayerNotificationReceiver.class);
        intent.setAction("Previous");
        builder.addAction(DrawableRes.previous, "Previous", PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Read once at build time; the button does not change by itself when playback starts or
        // stops.
        if (player.isPlaying()) {
            intent = new Intent(context, PlayerNotificationReceiver.class);
            intent.setAction("Pause");
            builder.addAction(DrawableRes.pause, "Pause", PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            intent = new Intent(context, PlayerNotificationReceiver.class);
            intent.setAction("Play");
            builder.addAction(DrawableRes.play, "Play", PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        intent = new Intent(context, PlayerNotificationReceiver.class);
        intent.setAction("Next");
        builder.addAction(DrawableRes.next, "Next", PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        intent = new Intent(context, PlayerNotificationReceiver.class);
        intent.setAction("Close");
        builder.addAction(DrawableRes.close, "Close", PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Notification notification = builder.build();
        //一直显示通知
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Posted here as well as returned to the caller.
        notificationManager.notify(1000, notification);
        return notification;
    }


    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (StringUtils.isEmpty(action) || player == null) {
            return;
        }

        switch (action) {
            case "Play": {
                player.play();
                break;
            }
            case "Pause": {
                player.pause();
                break;
            }
            case "Next": {
                player.seekToNext();
                break;
            }
            case "Previous": {
                player.seekToPrevious();
                break;
            }
            case "Close": {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(1000);
                // Ends the whole process right after the notification is removed, so code after
                // this never runs.
                System.exit(0);
                break;
            }
        }
    }
}
