/*
 * Lets React create WelveVanPlayer views, building each one through the playback module passed in.
 */
package com.welvevan;

import android.util.Log;
import android.view.View;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * Registers the "WelveVanPlayer" view with React. Every view it creates renders the manager's
 * single shared player.
 */
public class WelveVanPlayerManager extends SimpleViewManager<View> {
    private static final String LOG_TAG = "WelveVanPlayerManager";
    public static final String REACT_CLASS = "WelveVanPlayer";

    WelveVanPlaybackManager playbackManager;

    public WelveVanPlayerManager(WelveVanPlaybackManager playbackManager) {
        this.playbackManager = playbackManager;
    }

    @Override
    public View createViewInstance(ThemedReactContext context) {
        Log.d(LOG_TAG, "Creating new WelveVanPlayerView for player");
        // The module records the returned view as its inline view, replacing any earlier one, so
        // this is the view that fullscreen later detaches and re-attaches.
        return this.playbackManager.createPlayerView(context);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
