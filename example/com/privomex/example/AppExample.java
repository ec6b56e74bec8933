/*
 * Runs the app's own native modules once under Robolectric, the way the app's JavaScript would
 * call them, and prints what each returns or emits. JavaScriptSide builds the modules from the
 * running MainApplication's packages and records emitted events. The config string comes back
 * through a RecordingPromise, and the notification is read from Robolectric's NotificationManager
 * shadow. Playback needs the main looper idled after load, so preparation finishes before play,
 * and then the clock advanced so the short medium runs past its length.
 */
package com.privomex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.privomex.appconfig.AppConfigModule;
import com.privomex.localnotifications.LocalNotificationsModule;
import com.privomex.stubs.JavaScriptSide;
import com.privomex.stubs.RecordingPromise;
import com.welvevan.WelveVanPlaybackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Does the JavaScript side's part once, through the stand-in: Robolectric starts the app, and each
 * module is called as the app's JavaScript would call it. Run with: mvn -B test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JavaScriptSide js = new JavaScriptSide();

        RecordingPromise config = new RecordingPromise();
        AppConfigModule appConfig = js.nativeModule("AppConfig");
        // The key is looked up first in managed restrictions and then in string resources, as
        // AppConfigTest checks; config.value stays null if the promise is rejected instead.
        appConfig.retrieveConfigString("default_notification_channel_id", config);
        System.out.println("AppConfig.retrieveConfigString(\"default_notification_channel_id\") -> " + config.value);

        LocalNotificationsModule notifications = js.nativeModule("LocalNotifications");
        notifications.addNotificationRequest(JavaOnlyMap.of("messageId", "example-1",
                "data", JavaOnlyMap.of("episode", "42"),
                "notification", JavaOnlyMap.of("body", "A new episode is out")));
        // get(0) relies on this being the only notification posted in this run; if nothing was
        // posted, the list is empty and get throws.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        System.out.println("LocalNotifications.addNotificationRequest -> posted on channel \""
                + posted.getChannelId() + "\": " + shadowOf(posted).getContentText());

        // Robolectric's player plays the device's: it is told of a short file, 3 s long.
        String media = "file:///sdcard/Podcasts/short-episode.mp3";
        // The data source is built exactly as the player will see it (app context, parsed URI, no
        // headers), so the 3000 ms duration and 0 ms preparation delay apply to this medium.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(media), null),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        WelveVanPlaybackManager player = js.nativeModule("WelveVanPlaybackManager");
        player.setUserAgent("Example/1.0");
        player.load(media);
        // Runs the queued preparation so the player is prepared before play is called.
        shadowOf(Looper.getMainLooper()).idle();
        player.play();
        // 3500 ms of fake time passes the 3000 ms length, so the events printed next cover the
        // whole playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        System.out.println("WelveVanPlaybackManager.load, then play -> events " + js.events);
    }
}
