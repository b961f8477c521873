/*
 * Deletes every notification channel of the app whose id is not listed in exceptIds; an empty
 * array deletes them all.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

public class NotificationUtils {
    /**
     * Notification channels need Android 8.0 (API 26) or later; exceptIds must not be null, and
     * ids are compared exactly, case included.
     */
    public static void removeChannelsExcept(Context context, String[] exceptIds) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> actualChannels = manager.getNotificationChannels();
        for(NotificationChannel actualChannel:actualChannels){
            String actualId = actualChannel.getId();
            boolean found = false;
            for(String exceptId:exceptIds){
                if(actualId.equals(exceptId)){
                    found = true;
                }
            }
            if(!found){
                manager.deleteNotificationChannel(actualId);
            }
        }
    }
}
