/*
 * Exposes one MediaPlayer to JavaScript as a React native module. JS calls load, play, pause, seek
 * and rate methods, and the player's callbacks return as device events such as canplay,
 * timeupdate, seeked and ended, with times in seconds. After a load, onPrepared either seeks to
 * the stored resume point or, with autoplay on, plays at once; after that seek, onSeekComplete
 * applies autoplay, and playedOnce makes it apply once per load. While playing, a chain of
 * TimeUpdateRunnable posts reports the position every 500 ms. The module also moves the player
 * between the inline and full-screen views, and binds a service that holds a reference back to it.
 */
package com.welvevan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WelveVanPlaybackManager extends ReactContextBaseJavaModule
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener {
    private static final String LOG_TAG = "WelveVanPlaybackManager";

    /**
     * Static, so each new module instance overwrites the context that every instance uses for its
     * event emits.
     */
    private static ReactApplicationContext reactContext;
    private MediaPlayer player;
    private WelveVanPlayerView playerView;
    private WelveVanFullscreenPlayerView fullscreenView;
    private String userAgent = LOG_TAG;
    private float playbackRate = 1.0f;
    private Handler handler;
    private TimeUpdateRunnable scheduledTimeUpdateCheck;
    private double resumePoint = 0;
    private boolean autoplay = false;
    private boolean playedOnce = false;
    private ServiceConnection serviceConnection;

    WelveVanPlaybackManager(ReactApplicationContext reactContext) {
        super(reactContext);
        WelveVanPlaybackManager.reactContext = reactContext;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setOnSeekCompleteListener(this);
        player.setScreenOnWhilePlaying(true);

        // Bound to the main looper, so time updates and full-screen view changes run on the UI
        // thread.
        handler = new Handler(reactContext.getMainLooper());
    }

    public WelveVanPlayerView createPlayerView(Context context) {
        // Each call replaces the tracked inline view, so only the most recently created view is
        // detached and re-attached around fullscreen.
        playerView = new WelveVanPlayerView(context, player);
        return playerView;
    }

    @ReactMethod
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(LOG_TAG, String.format("Player error: %d %d", what, extra));

        WritableMap params = Arguments.createMap();
        params.putString("type", "NativePlayerAndroid");
        WritableMap errorMap = Arguments.createMap();
        errorMap.putInt("what", what);
        errorMap.putInt("extra", extra);
        params.putMap("errorMessage", errorMap);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("error", params);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion and no ended event follows.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(LOG_TAG, "Player is prepared");
        DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        eventEmitter.emit("canplay", null);
        // getDuration can report -1 when no duration is known, so it is clamped to 0 before the
        // conversion; 90500 ms becomes 90.5.
        eventEmitter.emit("durationchange", Math.max(player.getDuration(), 0) / 1000.0);
        eventEmitter.emit("ratechange", (double) playbackRate);
        eventEmitter.emit("playback-rate-supported", true);

        // A resume point takes precedence over autoplay here; autoplay is then applied in
        // onSeekComplete once the seek lands.
        if (resumePoint > 0) {
            Log.d(LOG_TAG, String.format("Resume point is set to %s", resumePoint));
            seekTo(resumePoint);
        } else if (autoplay) {
            Log.d(LOG_TAG, "Autoplay is set to true");
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(LOG_TAG, "Playback completed");
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("ended", null);
    }

    @ReactMethod
    public void load(String uri) {
        try {
            Log.d(LOG_TAG, String.format("Loading media at URI: %s", uri));
            Map<String, String> headers = new HashMap<>();
            playedOnce = false;
            headers.put("User-Agent", userAgent);
            // reset puts the player back in the idle state that setDataSource requires, whatever
            // state the previous media left it in.
            player.reset();
            player.setDataSource(reactContext, Uri.parse(uri), headers);
            player.prepareAsync();

            // Manage the background playback service
            Intent serviceIntent = new Intent(reactContext, WelveVanPlaybackService.class);
            // Started before binding because the bind below passes flags 0, with no auto-create,
            // so it only connects to a service that is already running.
            reactContext.startService(serviceIntent);
            // The previous load's binding is released so only one stays.
            if (serviceConnection != null) {
                reactContext.unbindService(serviceConnection);
            }
            reactContext.bindService(serviceIntent, serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ((WelveVanPlaybackService.PlaybackBinder) service).setPlaybackManager(WelveVanPlaybackManager.this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            }, 0);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Error loading media at URI: %s", uri), e);
            // An IOException from setDataSource skips preparation and the service steps, and
            // reaches JS through the same error event as player errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    class TimeUpdateRunnable implements Runnable {
        public void run() {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("timeupdate", player.getCurrentPosition() / 1000.0);

            // Cleared before the check so that, once playback has stopped, play() finds null and
            // starts a fresh chain.
            scheduledTimeUpdateCheck = null;

            // Reschedule the next update if still playing
            if (player.isPlaying()) {
                scheduledTimeUpdateCheck = new TimeUpdateRunnable();
                handler.postDelayed(scheduledTimeUpdateCheck, 500);
            }
        }
    }

    @ReactMethod
    public void play() {
        Log.d(LOG_TAG, "Starting");
        // Instead of calling start(), play sets the speed through playback params; a non-zero
        // speed set this way starts a prepared or paused player.
        player.setPlaybackParams(player.getPlaybackParams().setSpeed(playbackRate));
        playedOnce = true;

        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("playing", null);

        // Prevents a second 500 ms update chain from being stacked when play is called while one
        // is already pending.
        if (scheduledTimeUpdateCheck == null) {
            scheduledTimeUpdateCheck = new TimeUpdateRunnable();
            handler.postDelayed(scheduledTimeUpdateCheck, 500);
        }
    }

    @ReactMethod
    public void pause() {
        Log.d(LOG_TAG, "Pausing");
        player.pause();
        // Drops the pending time update so none is emitted after "paused".
        handler.removeCallbacks(scheduledTimeUpdateCheck);
        scheduledTimeUpdateCheck = null;
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("paused", null);
    }

    @ReactMethod
    public void seekTo(double seconds) {
        Log.d(LOG_TAG, String.format("Seeking to %f", seconds));
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("seeking", null);
        // Seconds become whole milliseconds by truncation, so 2.9996 s seeks to 2999 ms; the
        // seeked event follows in onSeekComplete.
        player.seekTo((int) (seconds * 1000.0));
    }

    @ReactMethod
    public void seek(double seconds) {
        Log.d(LOG_TAG, String.format("Seeking by %f", seconds));
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("seeking", null);
        // Seeks relative to the current position; a negative value moves back, so a call with -5
        // at 10000 ms seeks to 5000 ms.
        player.seekTo(player.getCurrentPosition() + (int) (seconds * 1000.0));
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        int position = player.getCurrentPosition();
        Log.d(LOG_TAG, String.format("Seek complete at %d", position));
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("seeked", position / 1000.0);

        // Applies only before the first play since the load, so a seek made after playback has
        // begun never restarts it.
        if (!playedOnce && autoplay) {
            Log.d(LOG_TAG, "Autoplay is set to true");
            play();
        }
    }

    @ReactMethod
    public void setPlaybackRate(double rate) {
        Log.d(LOG_TAG, String.format("Setting playback rate to %f", rate));
        playbackRate = (float) rate;
        // When not playing, the rate is only stored, because setting a non-zero speed would start
        // playback; play() applies it next time.
        if (player.isPlaying()) {
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(playbackRate));
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("ratechange", rate);
    }

    @ReactMethod
    public void enterFullscreen() {
        Log.d(LOG_TAG, "Entering fullscreen");
        // React methods are not called on the UI thread, so the view changes are posted to the
        // main-looper handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playerView != null) {
                    // Detaching keeps the inline view's surface and resize callbacks off the
                    // player while the full-screen view, which attaches in its constructor, owns
                    // it.
                    playerView.detach();
                }
                WelveVanMediaPlayerControl mediaPlayerControl = new WelveVanMediaPlayerControl(WelveVanPlaybackManager.this, player);
                fullscreenView = new WelveVanFullscreenPlayerView(getCurrentActivity(), reactContext, player, mediaPlayerControl);
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("fullscreen-change", true);
            }
        });
    }

    @ReactMethod
    public void exitFullscreen() {
        Log.d(LOG_TAG, "Exiting fullscreen");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Makes repeated exit calls, or an exit with no enter before it, do nothing.
                if (fullscreenView == null) {
                    return;
                }

                fullscreenView.detach();
                ((ViewGroup) fullscreenView.getParent()).removeView(fullscreenView);
                fullscreenView = null;

                if (playerView != null) {
                    // Re-attaching points the player's display and size events back at the inline
                    // view's surface.
                    playerView.attach(player);
                }
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("fullscreen-change", false);
            }
        });
    }

    @ReactMethod
    public void stop() {
        Log.d(LOG_TAG, "Stopping playback");
        player.stop();
    }

    @ReactMethod
    public void setAutoplay(boolean isAutoplay) {
        Log.d(LOG_TAG, String.format("Setting autoplay to %s", isAutoplay));
        // Read when preparation or a seek completes, so a change takes effect at the next load or
        // seek.
        autoplay = isAutoplay;
    }

    @ReactMethod
    public void setResumePoint(double seconds) {
        Log.d(LOG_TAG, String.format("Setting resumePoint to %s", seconds));
        // Read in onPrepared, so it applies when the next loaded media finishes preparing; a value
        // of 0 or less means no seek.
        resumePoint = seconds;
    }

    @Override
    public String getName() {
        return LOG_TAG;
    }
}
