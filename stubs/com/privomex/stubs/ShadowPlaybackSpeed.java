package com.privomex.stubs;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the device's playback speed, which Robolectric's player leaves native. As on a
 * device, the speed is kept, and setting one above zero starts playback.
 */
@Implements(MediaPlayer.class)
public class ShadowPlaybackSpeed extends ShadowMediaPlayer {
    private float speed = 1.0f;

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return new PlaybackParams().setSpeed(speed);
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        speed = params.getSpeed();
        if (speed > 0) {
            start();
        }
    }
}
