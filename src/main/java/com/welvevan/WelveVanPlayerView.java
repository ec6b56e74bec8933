/*
 * Displays a MediaPlayer's video in a React-managed layout by hosting a SurfaceView that is
 * centred and scaled to the video's aspect ratio inside this container. The player's display
 * follows the surface through the SurfaceHolder callbacks, and attach or detach decides which view
 * the player is bound to. Changes to the video size or the container size each post a resize that
 * fits the surface, and requestLayout forces a real Android layout pass so the new surface size
 * takes effect.
 */
package com.welvevan;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class WelveVanPlayerView extends RelativeLayout
        implements SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener {
    private static final String LOG_TAG = "WelveVanPlayerView";

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer player;

    public WelveVanPlayerView(Context context, MediaPlayer player) {
        super(context);

        // The surface starts at 0 x 0, so nothing is drawn until handleResize knows both the video
        // and the container sizes.
        LayoutParams surfaceParams = new LayoutParams(0, 0);
        surfaceParams.addRule(CENTER_VERTICAL);
        surfaceParams.addRule(CENTER_HORIZONTAL);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, surfaceParams);

        attach(player);
    }

    /**
     * Unlike the public constructor, this one adds no child, registers no surface callback and
     * does not attach.
     */
    WelveVanPlayerView(Context context, MediaPlayer player, SurfaceView surfaceView) {
        super(context);
        this.player = player;
        this.surfaceView = surfaceView;
    }

    public void detach() {
        Log.d(LOG_TAG, String.format("Detaching %s from player %s", this, this.player));
        // Only the reference is dropped; the player keeps this view's display and size listener
        // until another view attaches, while this view's callbacks stop touching it.
        this.player = null;
    }

    public void attach(MediaPlayer player) {
        Log.d(LOG_TAG, String.format("Attaching %s to player %s", this, player));
        this.player = player;
        this.player.setOnVideoSizeChangedListener(this);
        // surfaceHolder is null until surfaceCreated runs, and in that case surfaceCreated sets
        // the display instead.
        this.player.setDisplay(surfaceHolder);
        scheduleResize();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(LOG_TAG, String.format("Surface created, setting player display: %s", holder));
        this.surfaceHolder = holder;
        if (this.player != null) {
            this.player.setDisplay(this.surfaceHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(LOG_TAG, String.format("Surface destroyed, clearing player display: %s", holder));
        this.surfaceHolder = null;
        if (this.player != null) {
            this.player.setDisplay(null);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.d(LOG_TAG, String.format("Video size changed to %d x %d", width, height));
        scheduleResize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(LOG_TAG, String.format("Wrapper size changed to %d x %d", w, h));
        scheduleResize();
    }

    @Override
    public void requestLayout() {
        // React does its own special snowflake layout things (manually calling
        // measure/layout, annoyingly), but Android SurfaceView elements
        // only work properly if they get laid out during the normal rendering
        // pass. To trigger that, we need to propagate requestLayout calls
        // to child views, even though we're p sure we don't have any children
        // that actually need that behavior.
        super.requestLayout();
        // requestLayout can run from the RelativeLayout constructor before the surface is added,
        // and the second constructor adds no child; with no child, no pass is posted.
        if (getChildCount() == 0) {
            return;
        }

        post(new Runnable() {
            @Override
            public void run() {
                // Measures at exactly the current size and lays out at the current bounds, so the
                // children get a real pass while this view keeps its size.
                measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                layout(getLeft(), getTop(), getRight(), getBottom());
            }
        });
    }

    private void scheduleResize() {
        // Deferred to the UI queue, so the surface size changes outside the size callback or
        // layout pass that triggered it.
        post(new Runnable() {
            @Override
            public void run() {
                handleResize();
            }
        });
    }

    private void handleResize() {
        if (player == null) {
            return;
        }

        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }

        double containerWidth = getWidth();
        double containerHeight = getHeight();
        if (containerWidth == 0 || containerHeight == 0) {
            return;
        }

        Log.d(LOG_TAG, String.format("Wrapper size is %g x %g", containerWidth, containerHeight));
        Log.d(LOG_TAG, String.format("Video size is %d x %d", videoWidth, videoHeight));

        ViewGroup.LayoutParams newSize = surfaceView.getLayoutParams();
        // A 2000 x 1000 container (ratio 2.0) with 1280 x 720 video (1.78) takes this branch:
        // ratio 1000 / 720 gives 1777 x 1000. A 1080 x 1920 container with 1920 x 1080 video takes
        // the other branch: ratio 0.5625 gives 1080 x 607.
        if (containerWidth / containerHeight > (double) videoWidth / videoHeight) {
            // Short and wide container: fill the height and funnel
            // the shortfall into the width to preserve aspect
            double ratio = containerHeight / videoHeight;
            newSize.width = (int) (videoWidth * ratio);
            newSize.height = (int) containerHeight;
        } else {
            // Tall and narrow container: fill the width and funnel the
            // shortfall into the height to preserve aspect
            double ratio = containerWidth / videoWidth;
            newSize.width = (int) containerWidth;
            newSize.height = (int) (videoHeight * ratio);
        }

        Log.d(LOG_TAG,
                String.format("Resizing video surface to %d x %d", newSize.width, newSize.height));
        // setLayoutParams requests layout, which reaches this view's requestLayout override and
        // posts the explicit measure and layout.
        surfaceView.setLayoutParams(newSize);
    }
}
