package flutter.video.bridge;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The overlay items handed to the player as the "data" extra; each map may hold a "title" and a "value" string.
 */
public final class VideoData implements Serializable {
    public final List<Map<String, Object>> items;

    public VideoData(List<Map<String, Object>> items) {
        this.items = items;
    }
}
