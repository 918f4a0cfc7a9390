package flutter.video.bridge;

import android.view.View;

import com.pelritec.bedrock_video.VideoPlayerActivity;

public final class ButtonClickListener implements View.OnClickListener {
    public final VideoPlayerActivity activity;
    public final int kind;

    public ButtonClickListener(VideoPlayerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 is the close button.
        if (kind == 0) {
            activity.finish();
        }
    }
}
