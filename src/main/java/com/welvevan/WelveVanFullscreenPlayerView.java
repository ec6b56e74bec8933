/*
 * Shows the shared player full screen as a black overlay added on top of the current activity's
 * content, with the orientation left free to follow the device. A tap shows the MediaController
 * bar, which drives playback through the given WelveVanMediaPlayerControl, and a close button in
 * the top-right corner that hides itself 3 seconds after the last tap. Pressing close hides the
 * controller, locks the activity back to portrait and passes the exit to the control object.
 */
package com.welvevan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

class WelveVanFullscreenPlayerView extends WelveVanPlayerView {
    private WelveVanMediaPlayerControl playerControl;
    private MediaController controller;
    private ImageButton closeButton;

    private GestureDetectorCompat detector;

    /**
     * The tap handler posts this one Runnable instance, so removeCallbacks can cancel an earlier
     * pending hide.
     */
    private Runnable hideCloseButton = new Runnable() {
        @Override
        public void run() {
            closeButton.setVisibility(View.GONE);
        }
    };

    public WelveVanFullscreenPlayerView(final Activity activity, Context context, MediaPlayer player,
                                       WelveVanMediaPlayerControl mediaPlayerControl) {
        // The base constructor attaches the player to this view's surface, which takes the
        // player's single video-size listener away from the inline view.
        super(context, player);
        playerControl = mediaPlayerControl;

        setBackgroundColor(Color.BLACK);

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        closeButton = new ImageButton(context);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel));
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.hide();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                playerControl.exitFullscreen();
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.rightMargin = 30;
        lp.topMargin = 30;
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, TRUE);
        addView(closeButton, lp);

        // Added over the activity's existing content instead of replacing it, so removing this
        // view brings back the page underneath.
        activity.addContentView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        controller = new MediaController(activity);
        controller.setAnchorView(this);
        controller.setMediaPlayer(playerControl);
        controller.setEnabled(true);

        detector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                controller.show();
                closeButton.setVisibility(View.VISIBLE);
                // Clearing the pending hide first restarts the 3000 ms countdown on each tap, so
                // repeated taps keep the button visible.
                removeCallbacks(hideCloseButton);
                postDelayed(hideCloseButton, 3000);
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouchEvent return true for it, so the view keeps
                // receiving the rest of the gesture and onSingleTapUp can fire.
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (detector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
