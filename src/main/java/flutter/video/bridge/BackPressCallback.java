package flutter.video.bridge;

import com.pelritec.bedrock_video.VideoPlayerActivity;

import activity.OnBackPressedCallback;

import util.SdkVersion;

import media.CameraController;

public final class BackPressCallback extends OnBackPressedCallback {
    public final VideoPlayerActivity activity;

    public BackPressCallback(VideoPlayerActivity activity) {
        // true makes the callback enabled from the start, so back presses are handled here.
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        // Below API 24 the camera controller is released and cleared before the activity finishes.
        if (SdkVersion.sdkInt < 24) {
            int requestCode = VideoPlayerActivity.requestCode;
            CameraController cameraController = activity.cameraController;
            if (cameraController != null) {
                cameraController.release();
                activity.cameraController = null;
            }
        }
        this.activity.finish();
    }
}
