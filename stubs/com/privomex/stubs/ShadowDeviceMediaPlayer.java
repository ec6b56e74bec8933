package com.privomex.stubs;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the parts of the device's player that Robolectric's leaves out: the playback speed,
 * which is native there (as on a device, the speed is kept, and setting one above zero starts
 * playback), and the request headers, which a device sends with the media request.
 */
@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {
    private float speed = 1.0f;
    private Map<String, String> headers;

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

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        this.headers = headers;
        super.setDataSource(context, uri, headers);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
