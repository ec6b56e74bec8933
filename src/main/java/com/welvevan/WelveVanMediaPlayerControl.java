package com.welvevan;

import android.media.MediaPlayer;
import android.widget.MediaController;

/**
 * The fullscreen MediaController's view of the shared player. Commands go through the manager so
 * JS hears the same events as from its own calls; readings come straight from the player.
 */
class WelveVanMediaPlayerControl implements MediaController.MediaPlayerControl {
    private WelveVanPlaybackManager playbackManager;
    private MediaPlayer player;

    public WelveVanMediaPlayerControl(WelveVanPlaybackManager playbackManager, MediaPlayer player) {
        this.playbackManager = playbackManager;
        this.player = player;
    }

    public void exitFullscreen() {
        playbackManager.exitFullscreen();
    }

    @Override
    public void start() {
        playbackManager.play();
    }

    @Override
    public void pause() {
        playbackManager.pause();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        // The controller works in milliseconds, the manager in seconds.
        playbackManager.seekTo(pos / 1000.0);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }
}
