/*
 * Drives WelveVanPlaybackManager against Robolectric's MediaPlayer with a registered 125 s medium,
 * reading the events it sends to JavaScript from JavaScriptSide's list. Preparation and seeks
 * complete only when the main looper runs, so tests idle after load and after each seek, and time
 * updates need the clock advanced. Each load first emits the four PREPARED events; eventsAfterLoad
 * cuts these off so tests compare only what follows. The manager's own player is read by
 * reflection to check its state and speed.
 */
package com.welvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;
import com.privomex.stubs.JavaScriptSide;
import com.privomex.stubs.ShadowDeviceMediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelveVanPlaybackTest {
    static final String MEDIA = "https://media.example/episode.mp3";
    /**
     * Events are recorded as the name, then a space and the data if there is any; the 125000 ms
     * duration is sent in seconds, as 125.0.
     */
    static final List<String> PREPARED = Arrays.asList(
            "canplay", "durationchange 125.0", "ratechange 1.0", "playback-rate-supported true");

    private final Application app = RuntimeEnvironment.getApplication();
    private JavaScriptSide js;
    private WelveVanPlaybackManager manager;
    private MediaPlayer player;

    /** Describes a 125 s medium to Robolectric's player and opens the app's playback module. */
    static WelveVanPlaybackManager playbackManager(JavaScriptSide js) {
        // Registered before the module is fetched, so a player given this URI reports 125000 ms
        // and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(MEDIA), null), new ShadowMediaPlayer.MediaInfo(125000, 0));
        return js.nativeModule("WelveVanPlaybackManager");
    }

    @Before
    public void setUp() throws Exception {
        js = new JavaScriptSide();
        manager = playbackManager(js);
        player = ReflectionHelpers.getField(manager, "player");
    }

    private void load() {
        manager.load(MEDIA);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> eventsAfterLoad() {
        // Only valid after load has emitted PREPARED's four events; on a shorter list subList
        // throws.
        return js.events.subList(PREPARED.size(), js.events.size());
    }

    @Test
    public void loadPreparesWithUserAgentAndBindsService() {
        manager.setUserAgent("PodcastApp/2.1");
        load();

        // The user agent set before load is sent as the User-Agent header of the data source.
        assertEquals("PodcastApp/2.1", ((ShadowDeviceMediaPlayer) Shadow.extract(player)).getHeaders().get("User-Agent"));
        assertEquals(PREPARED, js.events);
        assertFalse(player.isPlaying());
        // Load also starts the playback service, and JavaScriptSide routes the bind to the real
        // service, whose manager must then be this same manager.
        assertEquals(WelveVanPlaybackService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertSame(manager, ReflectionHelpers.getField(js.playbackService, "manager"));
    }

    @Test
    public void autoplayWaitsForResumePointSeek() {
        manager.setAutoplay(true);
        manager.setResumePoint(30);
        load();
        // With autoplay and a 30 s resume point, play waits for the seek to complete, so playing
        // comes after seeked 30.0.
        assertEquals(Arrays.asList("seeking", "seeked 30.0", "playing"), eventsAfterLoad());
        assertTrue(player.isPlaying());

        manager.pause();
        // Seeking while paused does not resume playback: the last event is seeked 10.0, and the
        // player stays paused.
        manager.seekTo(10);
        idle();
        assertEquals(Arrays.asList("seeking", "seeked 30.0", "playing", "paused", "seeking", "seeked 10.0"),
                eventsAfterLoad());
        assertFalse(player.isPlaying());
    }

    @Test
    public void autoplayWithoutResumePointPlaysAtOnce() {
        manager.setAutoplay(true);
        load();
        // With no resume point there is no seek, so playing follows preparation directly.
        assertEquals(Arrays.asList("playing"), eventsAfterLoad());
        assertTrue(player.isPlaying());
    }

    @Test
    public void timeUpdatesWhilePlayingOnly() {
        load();
        manager.play();
        advance(1000);
        manager.pause();
        advance(1500);
        // Trace: updates come every 500 ms of play, so 1000 ms gives 0.5 and 1.0; the 1500 ms
        // after pause add none.
        assertEquals(Arrays.asList("playing", "timeupdate 0.5", "timeupdate 1.0", "paused"), eventsAfterLoad());
        assertFalse(player.isPlaying());
    }

    @Test
    public void seekToAndRelativeSeek() {
        load();
        manager.seekTo(12.3456);
        idle();
        manager.seek(-2.5);
        idle();
        // Trace: 12.3456 s is cut to whole milliseconds, 12345, and prints as 12.345 rather than
        // 12.346; seek(-2.5) counts from there, giving 12.345 - 2.5 = 9.845.
        assertEquals(Arrays.asList("seeking", "seeked 12.345", "seeking", "seeked 9.845"), eventsAfterLoad());
    }

    @Test
    public void playbackRateAppliesWhilePlayingAndOnNextPlay() {
        load();
        manager.play();
        manager.setPlaybackRate(1.5);
        // While playing, the rate goes straight into the player's PlaybackParams.
        assertEquals(1.5f, player.getPlaybackParams().getSpeed(), 0);
        manager.pause();
        manager.setPlaybackRate(2.0);
        // On Android, setting a nonzero speed on a paused MediaPlayer starts it, so this checks
        // that the rate is not pushed to the paused player.
        assertFalse(player.isPlaying());
        assertEquals(1.5f, player.getPlaybackParams().getSpeed(), 0);
        manager.play();
        // The stored rate reaches the player on the next play, with no second ratechange event.
        assertEquals(2.0f, player.getPlaybackParams().getSpeed(), 0);
        assertEquals(Arrays.asList("playing", "ratechange 1.5", "paused", "ratechange 2.0", "playing"),
                eventsAfterLoad());
    }

    @Test
    public void removingTheTaskStopsPlayback() {
        load();
        manager.play();
        // Called with a null intent; the service must stop the shared player, leaving the shadow
        // in STOPPED.
        js.playbackService.onTaskRemoved(null);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
    }

    @Test
    public void errorAndCompletionReachJavaScript() {
        load();
        // The what and extra codes reach JavaScript as the data of a single event; eventData holds
        // that map at the same index as its entry in events.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(1, eventsAfterLoad().size());
        ReadableMap error = (ReadableMap) js.eventData.get(PREPARED.size());
        assertEquals("NativePlayerAndroid", error.getString("type"));
        assertEquals(MediaPlayer.MEDIA_ERROR_UNKNOWN, error.getMap("errorMessage").getInt("what"));
        assertEquals(MediaPlayer.MEDIA_ERROR_IO, error.getMap("errorMessage").getInt("extra"));

        shadowOf(player).invokeCompletionListener();
        // Completion shows up as ended, the newest event.
        assertEquals("ended", js.events.get(js.events.size() - 1));
    }

    @Test
    public void moduleAndViewManagerShareOnePlaybackManager() {
        WelveVanPlayerManager viewManager = js.viewManager("WelveVanPlayer");
        // One instance: the view manager and the module drive the same manager, so views and
        // JavaScript calls share one player.
        assertSame(manager, viewManager.playbackManager);
    }
}
