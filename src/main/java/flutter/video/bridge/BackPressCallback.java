/*
 * Used as the video activity's back-press handler, it ends playback by finishing the activity; on
 * platform versions below 24 it first releases the player and clears the activity's reference to
 * it.
 */
package flutter.video.bridge;

import com.pelritec.bedrock_video.VideoPlayerActivity;

import androidx.activity.OnBackPressedCallback;

import androidx.media3.common.util.Util;

import androidx.media3.exoplayer.ExoPlayer;

public final class BackPressCallback extends OnBackPressedCallback {
    public final VideoPlayerActivity activity;

    public BackPressCallback(VideoPlayerActivity activity) {
        // Passing true enables the callback from construction, so it handles back presses at once.
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        // Below API 24 the player is released and cleared before the activity finishes.
        if (Util.SDK_INT < 24) {
            ExoPlayer player = activity.player;
            if (player != null) {
                player.release();
                activity.player = null;
            }
        }
        this.activity.finish();
    }
}
