/*
 * Mirrors player changes into the activity's playState field and onto the shared event stream,
 * each as a map with a single "type" key. Play and pause changes send one event each. Every
 * position discontinuity also sends one event. Reaching the end sends "completed" and finishes the
 * activity.
 */
package flutter.video.bridge;

import com.pelritec.bedrock_video.VideoPlayerActivity;

import androidx.media3.common.Player;
import androidx.media3.common.Player.Listener;
import androidx.media3.common.Player.PositionInfo;

import kotlin.Pair;

import kotlin.collections.MapsKt;

public final class PlayerEventListener implements Listener {
    public final VideoPlayerActivity activity;

    public PlayerEventListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        String playState = isPlaying ? "play" : "pause";
        this.activity.playState = playState;
        // The event type is the same string just stored, "play" or "pause".
        EventHolder.eventHandler.sendEvent(MapsKt.mapOf(new Pair("type", playState)));
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        // State 4: playback has reached the end
        if (state == Player.STATE_ENDED) {
            EventHolder.eventHandler.sendEvent(MapsKt.mapOf(new Pair("type", "completed")));
            activity.finish();
        }
    }

    @Override
    public final void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {
        // Reason 1: the discontinuity was caused by a seek
        if (newPosition.positionMs > oldPosition.positionMs && reason == Player.DISCONTINUITY_REASON_SEEK) {
            activity.playState = "seekForward";
        } else if (oldPosition.positionMs > newPosition.positionMs && reason == Player.DISCONTINUITY_REASON_SEEK) {
            this.activity.playState = "seekBackward";
        }
        EventHolder.eventHandler.sendEvent(MapsKt.mapOf(new Pair("type", activity.playState)));
    }
}
