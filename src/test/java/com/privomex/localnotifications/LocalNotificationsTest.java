/*
 * Sends two notification requests through LocalNotificationsModule and inspects them through
 * Robolectric's NotificationManager shadow. It checks the channel, each notification's text, icon
 * and auto-cancel flag, and the intent fired on tap. That intent must open MainActivity with the
 * message id under google.message_id and each data entry as its own extra. The two pending intents
 * need different request codes, because PendingIntent matching ignores extras and equal codes
 * would make both taps carry one set of extras.
 */
package com.privomex.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.privomex.MainActivity;
import com.privomex.R;
import com.privomex.stubs.JavaScriptSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private static JavaOnlyMap request(String messageId, String body) {
        return JavaOnlyMap.of("messageId", messageId,
                "data", JavaOnlyMap.of("episode", "42", "show", "news"),
                "notification", JavaOnlyMap.of("body", body));
    }

    @Test
    public void postedNotificationOpensMainActivityWithItsData() throws Exception {
        LocalNotificationsModule notifications = new JavaScriptSide().nativeModule("LocalNotifications");
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The default channel already exists after the module is created and before any request is
        // made.
        assertEquals("Podcast Notifications", manager.getNotificationChannel("default").getName());

        notifications.addNotificationRequest(request("m1", "New episode"));
        notifications.addNotificationRequest(request("m2", "Another episode"));

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        Notification first = posted.get(0);
        Notification second = posted.get(1);
        // The shadow's list order is not relied on: the two are swapped so that first is the one
        // whose body is New episode.
        if (!"New episode".equals(shadowOf(first).getContentText().toString())) {
            first = posted.get(1);
            second = posted.get(0);
        }
        assertEquals("New episode", shadowOf(first).getContentText().toString());
        assertEquals("default", first.getChannelId());
        assertEquals(R.mipmap.ic_launcher_round, first.getSmallIcon().getResId());
        // Masking keeps only the auto-cancel bit, so other flags may be set as well.
        assertEquals(Notification.FLAG_AUTO_CANCEL, first.flags & Notification.FLAG_AUTO_CANCEL);

        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("m1", tap.getStringExtra("google.message_id"));
        assertEquals("42", tap.getStringExtra("episode"));
        assertEquals("news", tap.getStringExtra("show"));
        assertEquals("m2", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("google.message_id"));
        assertNotEquals(shadowOf(first.contentIntent).getRequestCode(), shadowOf(second.contentIntent).getRequestCode());
    }
}
