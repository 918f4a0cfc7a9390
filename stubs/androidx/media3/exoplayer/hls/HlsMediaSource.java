// Stand-in for media3's HLS module (media3-exoplayer-hls, not served): its Factory hands on to ProgressiveMediaSource.
package androidx.media3.exoplayer.hls;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

public final class HlsMediaSource {
    public static final class Factory {
        private final ProgressiveMediaSource.Factory progressive;

        public Factory(DataSource.Factory dataSourceFactory) {
            progressive = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        public MediaSource createMediaSource(MediaItem mediaItem) {
            // Media3 builds an HLS playlist source here; this stub returns a progressive one.
            return progressive.createMediaSource(mediaItem);
        }
    }
}
