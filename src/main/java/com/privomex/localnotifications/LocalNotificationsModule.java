/*
 * Posts a local notification on request from JavaScript, and tapping it opens MainActivity with
 * the message's fields as intent extras. The constructor registers the notification channel on
 * Android O and later, and addNotificationRequest posts to the same channel id. That registration
 * has to happen before any notification is posted there. Extras are built from the message id plus
 * every data entry. They travel in a one-shot PendingIntent whose request code comes from a
 * counter shared by all instances.
 */
package com.privomex.localnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.privomex.MainActivity;
import com.privomex.R;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class LocalNotificationsModule extends ReactContextBaseJavaModule {

    private static final String KEY_DATA = "data";
    private static final String KEY_MESSAGE_ID = "messageId";

    private static final String LOG_TAG = "LocalNotificationsModule";

    // For managing PendingIntent objects.
    private static final AtomicInteger requestCodeProvider = new AtomicInteger((int) SystemClock.elapsedRealtime());

    private ReactApplicationContext context;

    LocalNotificationsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;

        // Create the notification channel within NotificationManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id comes from a resource that the builder below also reads, so the two
            // stay matched. Creating a channel that already exists does not reset its importance.
            NotificationChannel channel =
                new NotificationChannel(
                    reactContext.getString(R.string.default_notification_channel_id),
                    "Podcast Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT
                );

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public String getName() {
        return "LocalNotifications";
    }

    @ReactMethod
    public void addNotificationRequest(ReadableMap data) {
        Bundle bundle = new Bundle();

        // Data entries are added afterwards, so a data key named "google.message_id" would
        // overwrite this value.
        bundle.putString("google.message_id", data.getString(KEY_MESSAGE_ID));

        ReadableMap notificationData = data.getMap(KEY_DATA);
        ReadableMapKeySetIterator iterator = notificationData.keySetIterator();

        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();

            // Every data value is read as a string and stored as a string extra.
            bundle.putString(key, notificationData.getString(key));
        }

        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(context, MainActivity.class);

        // Each call takes a new value from the counter, which is seeded with the time since boot.
        // Distinct request codes keep a new PendingIntent from matching an earlier one and
        // replacing its extras.
        int requestCode = requestCodeProvider.incrementAndGet();
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, requestCode, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Only the body from the "notification" map is shown. No title is set, and auto-cancel
        // removes the notification once it is tapped.
        NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setContentText(data.getMap("notification").getString("body"));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // A random id makes each notification separate rather than replacing the previous one.
        // Only a chance repeat of the id would overwrite an earlier notification.
        notificationManager.notify(new Random().nextInt(), notificationBuilder.build());
    }

}
