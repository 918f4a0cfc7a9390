/*
 * Holds the pieces of the preview output. A PreviewRequest carries one Surface and a close that
 * runs through its surface provider on its executor, deferred until both are set. SurfaceRegistry
 * tracks the renderer's output surfaces and checks whether the renderer is initialized and which
 * thread last made it current. PreviewListener is how frames reach their consumers.
 */
package preview

import android.graphics.SurfaceTexture
import android.view.Surface
import capture.SurfaceProvider
import java.util.concurrent.Executor

fun interface PreviewListener
{
    fun onFrame(surfaceTexture: SurfaceTexture)
}

/** An output surface that the preview draws to, until its owner asks to close it. */
class PreviewRequest(val surface: Surface)
{
    val lock = Any()

    var executor: Executor? = null

    var surfaceProvider: SurfaceProvider? = null

    var closeRequested = false

    // Without an executor and provider yet, the request is kept until they are set.
    fun requestClose()
    {
        synchronized(lock)
        {
            val executor = executor
            val provider = surfaceProvider
            if (executor != null && provider != null)
                // The provider receives the request itself, on the request's executor rather than
                // the caller's thread. Doing this under the lock keeps the check and the flag one
                // step.
                executor.execute { provider.accept(this) }
            else
                closeRequested = true
        }
    }
}

/** The output surfaces of a renderer; the renderer must be initialized and current to touch them. */
class SurfaceRegistry(val textureId: Int)
{
    var initialized = true

    var currentThread: Thread? = null

    val outputSurfaces = LinkedHashMap<Surface, Any>()

    fun checkInitialized(expected: Boolean)
    {
        check(initialized == expected) { if (expected) "Renderer not initialized" else "Renderer already initialized" }
    }

    fun makeCurrent()
    {
        currentThread = Thread.currentThread()
    }

    companion object
    {
        val EMPTY_OUTPUT = Any()
    }
}
