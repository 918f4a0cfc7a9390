/*
 * The preview side of the camera. process hands each processing input to a DispatchTask on
 * executor, and the frame callback fans every frame of an input texture out to the registered
 * listeners in order. surfaceOutputs, listeners and inputCount are shared with those tasks and
 * with SurfaceTextureEntry.
 */
package preview

import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.Surface
import app.dispatch.DispatchTask
import camera.ImageProcessor
import camera.ProcessingInput
import java.util.concurrent.Executor

/** The camera that a preview controller detaches requests from. */
fun interface PreviewCamera
{
    fun detach(request: Any?)
}

/**
 * Connects preview requests to output surfaces on [surfaceRegistry] and makes input surfaces on its
 * texture (operation 27); each frame that arrives on an input texture is handed to the listeners.
 */
class PreviewController(val executor: Executor, val handler: Handler, val surfaceRegistry: SurfaceRegistry, val camera: PreviewCamera) : SurfaceTexture.OnFrameAvailableListener, ImageProcessor
{
    var active = true

    // Starts at 0. It is 1 once one input surface has been made, and SurfaceTextureEntry lowers it
    // when that surface is released.
    var inputCount = 0

    // Keeps connected requests in insertion order, each with the surface it draws to.
    val surfaceOutputs = LinkedHashMap<PreviewRequest, Surface>()

    val listeners = ArrayList<PreviewListener>()

    override fun process(input: ProcessingInput)
    {
        executor.execute(DispatchTask(27, this, input))
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture)
    {
        for (listener in listeners)
            listener.onFrame(surfaceTexture)
    }
}
