/*
 * On each start request, enters the foreground with a silent startup-initialization notification
 * and then stops itself right away, doing no other work between the two calls.
 */
package com.zaltetia.ragib.appbackup.iap.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zaltetia.ragib.appbackup.iap.R;

public class OnBootInitializer extends Service {

    /**
     * Base for notification ids; start id 1 posts as 70001.
     */
    private int NMold;
    private String channel_id;
    private NotificationManagerCompat notificationManager;

    public OnBootInitializer() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NMold = 70000;
        // The channel id is the package name plus a fixed suffix, so it is separate from the other
        // services' channels.
        channel_id = String.format("%s.%s", this.getPackageName(), "OnBootInitializerNotification.Default");
        notificationManager = NotificationManagerCompat.from(this);
        createNotificationChannel(notificationManager, channel_id);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, channel_id)
                .setSmallIcon(R.drawable.app_icon_24)
                .setContentTitle(getString(R.string.performing_startup_initialization))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.will_be_auto_closed_when_update_is_complete)))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(false)
                .setOngoing(true)
                .setSilent(true)
                .build();
        // Calling startForeground before stopping meets the startForeground call that a start made
        // through startForegroundService requires.
        startForeground(NMold + startId, notification);

        // stopSelf() without a start id ends the service at once, and destroying a foreground
        // service also removes its notification.
        stopSelf();

        // Not sticky, so the system does not restart this one-shot service after a kill.
        return START_NOT_STICKY;
    }

    private void createNotificationChannel(NotificationManagerCompat notificationManager, String channel_id) {
        // in android OREO and above, notification channels are needed to be defined ahead of notifying
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.startup_initialization_notification);
            String desc = getString(R.string.startup_initialization_notification_desc);
            int imp = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channel_id, name, imp);
            channel.setDescription(desc);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
