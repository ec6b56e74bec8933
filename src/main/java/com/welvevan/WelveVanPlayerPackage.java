/*
 * Registers the player with React by building one playback module lazily and passing that same
 * instance both as the native module and to the view manager, so JS calls and rendered views act
 * on one MediaPlayer.
 */
package com.welvevan;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class WelveVanPlayerPackage implements ReactPackage {
    WelveVanPlaybackManager playbackManager;

    private WelveVanPlaybackManager getPlaybackManager(ReactApplicationContext reactContext) {
        // The cache lives on this package object, so a later call with a different context still
        // gets the first module.
        if (this.playbackManager == null) {
            this.playbackManager = new WelveVanPlaybackManager(reactContext);
        }
        return this.playbackManager;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(getPlaybackManager(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(
                new WelveVanPlayerManager(getPlaybackManager(reactContext))
        );
    }
}
