package capture

import camera.ProcessedImage
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation

/** What a picture's caller waits on: its continuation, its settings and where the result goes. */
class SessionCallback(val continuation: Continuation<Boolean>, val settings: Any, val dataHolder: Any?)
{
    var picture: ProcessedImage? = null
}

class CaptureSession(val callbackExecutor: Executor, val callback: SessionCallback?)

/** Completes when the image has been captured, before the final result. */
class CaptureStage
{
    val future = CompletableFuture<Unit>()
}

class CaptureRequestState(val session: CaptureSession, val captureStage: CaptureStage)
{
    var aborted = false

    var complete = false

    fun markComplete()
    {
        check(!complete) { "The callback can only complete once." }
        complete = true
    }
}

/** A capture waiting for its processing; no [outputOptions] file means an in-memory result. */
class PendingCapture(val request: CaptureRequestState, val outputOptions: File?)

/** A captured JPEG and the capture it belongs to. */
class CaptureConfig(val pendingCapture: PendingCapture, val data: ByteArray)

class CaptureRequestRecord

class CaptureQueue
{
    val pendingRequests = ArrayList<CaptureRequestRecord>()
}
