/*
 * Background service that the playback module binds on each load; its binder receives the module,
 * and when the user removes the app's task the service stops playback through that module.
 */
package com.welvevan;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class WelveVanPlaybackService extends Service {
    private static final String LOG_TAG = "WelveVanPlaybackService";

    private final IBinder binder = new PlaybackBinder();
    private WelveVanPlaybackManager manager;

    public class PlaybackBinder extends Binder {
        void setPlaybackManager(WelveVanPlaybackManager manager) {
            Log.d(LOG_TAG, "setPlaybackManager");
            WelveVanPlaybackService.this.manager = manager;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "onBind");
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(LOG_TAG, "onTaskRemoved");
        // Stays null until a binding has delivered the module, so a task removal before then stops
        // nothing.
        if (manager != null) {
            Log.d(LOG_TAG, "stopping playback because task was removed");
            manager.stop();
        }
    }
}
