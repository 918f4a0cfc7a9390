/*
 * Release step for one input surface of a PreviewController; run undoes it in order and lowers the
 * controller's inputCount.
 */
package preview

import android.graphics.SurfaceTexture
import android.view.Surface

/** Runs when an input surface is given back: its texture and surface are released and no longer counted. */
class SurfaceTextureEntry(val controller: PreviewController, val surfaceTexture: SurfaceTexture, val surface: Surface) : Runnable
{
    override fun run()
    {
        // Cleared first so that no frame callback reaches the controller for a texture that is
        // being released.
        surfaceTexture.setOnFrameAvailableListener(null)
        surfaceTexture.release()
        surface.release()
        controller.inputCount--
    }
}
