package camera

import android.graphics.Bitmap
import android.util.Size
import android.view.Surface
import capture.CaptureSession
import preview.PreviewRequest
import java.util.concurrent.Executor

class CameraRequest

class ProcessedRequest

class ProcessedImage(val bitmap: Bitmap)

class ProcessingException(message: String, cause: Throwable?) : Exception(message, cause)

/** Releases an image once its consumer is done with it. */
class ImageReleaser(val image: AutoCloseable)
{
    fun release()
    {
        image.close()
    }
}

/** Something that takes input surfaces to draw from. */
fun interface ImageProcessor
{
    fun process(input: ProcessingInput)
}

/** A request for an input surface of [size]; [release] gives the surface back to its provider. */
class ProcessingInput(val size: Size)
{
    var surface: Surface? = null

    private var executor: Executor? = null

    private var onRelease: Runnable? = null

    fun provide(surface: Surface, executor: Executor, onRelease: Runnable)
    {
        this.surface = surface
        this.executor = executor
        this.onRelease = onRelease
    }

    fun release()
    {
        executor?.execute(onRelease)
    }
}

class ResultWrapper(val request: PreviewRequest)

/** Hands an in-memory picture to the session's callback and resumes its caller. */
class CaptureCompleteTask(val session: CaptureSession, val image: ProcessedImage) : Runnable
{
    override fun run()
    {
        val callback = session.callback!!
        callback.picture = image
        callback.continuation.resumeWith(Result.success(true))
    }
}
