/*
 * Tests WelveVanPlayerView, the inline video view made by the WelveVanPlayer view manager, and the
 * fullscreen view that takes its player over. setUp reuses WelveVanPlaybackTest's 125 s medium,
 * makes a Robolectric activity the context's current activity, and loads the medium. Layout and
 * fullscreen changes finish on the main looper, so tests idle before reading results. The
 * controller's hide delay is checked by advancing the clock.
 */
package com.welvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.facebook.react.uimanager.ThemedReactContext;
import com.privomex.stubs.JavaScriptSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WelveVanPlayerViewTest {
    private JavaScriptSide js;
    private WelveVanPlaybackManager manager;
    private MediaPlayer player;
    private Activity activity;
    private WelveVanPlayerView inline;

    @Before
    public void setUp() throws Exception {
        js = new JavaScriptSide();
        manager = WelveVanPlaybackTest.playbackManager(js);
        player = ReflectionHelpers.getField(manager, "player");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes the activity the context's current activity; the fullscreen test then finds the
        // fullscreen view in that activity's content frame.
        js.onHostResume(activity);
        WelveVanPlayerManager viewManager = js.viewManager("WelveVanPlayer");
        inline = (WelveVanPlayerView) viewManager.createViewInstance(new ThemedReactContext(js, activity));
        manager.load(WelveVanPlaybackTest.MEDIA);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ViewGroup.LayoutParams surfaceSizeIn(int width, int height) {
        activity.setContentView(inline, new ViewGroup.LayoutParams(width, height));
        idle();
        // The surface is the view's first child, and its layout params hold the size fitted to the
        // video.
        return inline.getChildAt(0).getLayoutParams();
    }

    @Test
    public void surfaceFitsVideoInsideView() {
        // Set through the shadow so that the player reports a 640x480 video.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 640);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 480);
        inline.onVideoSizeChanged(player, 640, 480);
        ViewGroup.LayoutParams wide = surfaceSizeIn(1920, 1080);
        // Trace: 640x480 is 4:3; in a 1920x1080 view the height limits, so the width is 1080 * 4 /
        // 3 = 1440.
        assertEquals(Arrays.asList(1440, 1080), Arrays.asList(wide.width, wide.height));

        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 1920);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 1080);
        ViewGroup.LayoutParams tall = surfaceSizeIn(1080, 1920);
        // Trace: with no size callback, the new 16:9 size is read from the player at layout; in
        // 1080x1920 the width limits, and 1080 * 1080 / 1920 = 607.5, cut to 607.
        assertEquals(Arrays.asList(1080, 607), Arrays.asList(tall.width, tall.height));
    }

    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap for the view's touch
        // handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void fullscreenOverlayControlsAndClose() {
        activity.setContentView(inline);
        ViewGroup content = activity.findViewById(android.R.id.content);
        manager.enterFullscreen();
        idle();

        // The fullscreen view is added to the content frame after the inline view, as its second
        // child.
        WelveVanFullscreenPlayerView fullscreen = (WelveVanFullscreenPlayerView) content.getChildAt(1);
        assertEquals(Color.BLACK, ((ColorDrawable) fullscreen.getBackground()).getColor());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, fullscreen.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, fullscreen.getLayoutParams().height);
        // Orientation is left unspecified while fullscreen; closing sets it to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // The inline view gives up the player while fullscreen holds it, and gets the same player
        // back on close.
        assertNull(ReflectionHelpers.getField(inline, "player"));
        assertEquals("fullscreen-change true", js.events.get(js.events.size() - 1));

        View closeButton = fullscreen.getChildAt(1);
        MediaController controller = ReflectionHelpers.getField(fullscreen, "controller");
        assertEquals(View.GONE, closeButton.getVisibility());
        tap(fullscreen);
        assertTrue(controller.isShowing());
        assertEquals(View.VISIBLE, closeButton.getVisibility());
        advance(2000);
        tap(fullscreen);
        advance(2000);
        // Trace: the tap at 2 s restarts the hide timer, so the button is still shown at 4 s and
        // gone by 5 s; the delay lies between 2 and 3 s after the last tap.
        assertEquals(View.VISIBLE, closeButton.getVisibility());
        advance(1000);
        assertEquals(View.GONE, closeButton.getVisibility());

        WelveVanMediaPlayerControl control = ReflectionHelpers.getField(fullscreen, "playerControl");
        int eventsBefore = js.events.size();
        // The control sends commands through the manager, so JavaScript hears the same events as
        // from its own calls.
        control.start();
        assertTrue(control.isPlaying());
        control.pause();
        // The controller's 5000 ms becomes 5.0 s for the manager, and the position reads back as
        // 5000 from the player.
        control.seekTo(5000);
        idle();
        assertEquals(5000, control.getCurrentPosition());
        assertEquals(Arrays.asList("playing", "paused", "seeking", "seeked 5.0"),
                js.events.subList(eventsBefore, js.events.size()));

        // Shows the controller first, so the test can check that closing hides it.
        tap(fullscreen);
        closeButton.performClick();
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertNull(fullscreen.getParent());
        assertFalse(controller.isShowing());
        assertSame(player, ReflectionHelpers.getField(inline, "player"));
        assertEquals("fullscreen-change false", js.events.get(js.events.size() - 1));

        eventsBefore = js.events.size();
        manager.exitFullscreen();
        idle();
        // Exiting when not fullscreen emits nothing, so no second fullscreen-change false is sent.
        assertEquals(eventsBefore, js.events.size());
    }
}
