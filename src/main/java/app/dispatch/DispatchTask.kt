/*
 * Runs one of many small, unrelated callbacks picked by an integer code, so a single Runnable type
 * can be posted to executors along with a target and an argument that each branch casts to the
 * types it expects. Some codes chain. Code 6 transforms a captured image and posts code 7, 8 or 9
 * to ExecutorHolder.executor(). Those codes check for the main thread, mark the request complete
 * and post a CaptureCompleteTask, code 12 or code 11 to the session's callback executor. Code 12
 * may rewrite the saved JPEG through a color matrix and adds location before resuming the
 * coroutine that waits on the capture.
 */
package app.dispatch

import holders.ImageFileResult
import plugin.CallbackHolder
import plugin.ImageTransformer
import location.LocationRequestTask
import camera.CameraRequest
import camera.CaptureCompleteTask
import camera.ImageProcessor
import camera.ImageReleaser
import camera.LiveDataHolder
import camera.ProcessedImage
import camera.ProcessedRequest
import camera.ProcessingException
import camera.ProcessingInput
import camera.ResultWrapper
import capture.CaptureConfig
import capture.CaptureQueue
import capture.CaptureRequestRecord
import capture.CaptureSession
import capture.PendingCapture
import capture.SurfaceProvider
import observable.DeferrableSurfaceHolder
import observable.ObservableValue
import observable.ObserverHolder
import observable.ResultConsumer
import observable.ResultFutureHolder
import logging.Logger
import controller.CameraControllerHolder
import streams.StreamEntry
import streams.StreamOutput
import streams.StreamRegistry
import streams.StreamState
import texture.SurfaceTextureHolder
import futures.SurfaceListFuture
import timing.CaptureResult
import timing.UnsetTimestamp
import threading.ThreadChecker
import preview.PreviewController
import preview.PreviewListener
import preview.PreviewRequest
import preview.SurfaceRegistry
import preview.SurfaceTextureEntry
import scheduling.ExecutorHolder
import tasks.ExecutorTask
import tasks.FutureCallbackHolder
import tasks.ResultRunnable
import androidx.exifinterface.media.ExifInterface
import settings.CameraSettings
import results.ResultHolder
import configs.CaptureRequestConfig
import configs.SurfaceConfig
import control.CaptureLock
import control.ControllerEvent
import control.ControllerTask
import events.EventFactory
import androidx.core.content.PermissionChecker
import continuations.CancellableContinuation
import continuations.PendingState
import util.ConsumerRef
import androidx.core.util.Preconditions
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.net.Uri
import android.util.Log
import android.view.Surface
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LiveData
import com.google.firebase.remoteconfig.EntryEvent
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

/**
 * Runnable that performs one of several small tasks, selected by [operation],
 * on the given [target] with the given [argument].
 */
class DispatchTask : Runnable
{
    // Stores the code and both operands without checking them. The casts in run decide whether
    // they fit, so a mismatched pair fails with ClassCastException only when the task runs.
    constructor(operation: Int, target: Any?, argument: Any?)
    {
        this.operation = operation
        this.target = target
        this.argument = argument
    }

    // Builds a code-20 task, which stores only the holder and the config; the event parameter is
    // not kept.
    constructor(controllerHolder: CameraControllerHolder, captureRequestConfig: CaptureRequestConfig, event: ControllerEvent)
    {
        this.operation = 20
        this.target = controllerHolder
        this.argument = captureRequestConfig
    }

    // Branches once on operation. Codes 0 to 28 have their own branches, and any other value falls
    // to the else branch, which treats target as an ExecutorTask.
    override fun run()
    {
        when (operation)
        {
            0 ->
            {
                val videoRecorder = target as VideoRecorder
                val state = videoRecorder.recorderState
                val result = argument as CaptureResult

                // When the recorder has no state, the incoming result becomes the timestamp
                // source; otherwise an UnsetTimestamp built from the fixed sentinel is used.
                videoRecorder.timestampSource = if (state == null) result else UnsetTimestamp(-9223372036854775807L)

                videoRecorder.lastTimestamp = result.timestamp

                // The recording is unbounded only when its length is unknown and the result
                // carries that same sentinel timestamp. For example, lengthKnown false with the
                // sentinel gives unbounded true and mode 7, and every other case gives mode 1.
                videoRecorder.unbounded = !videoRecorder.lengthKnown && result.timestamp == -9223372036854775807L

                videoRecorder.recordingMode = if (videoRecorder.unbounded) 7 else 1

                // Only a prepared recorder passes the timestamp to its listener; an unprepared one
                // finishes preparation instead, and no timestamp is reported.
                if (videoRecorder.prepared)
                    videoRecorder.listener.onTimestamp(videoRecorder.lastTimestamp, result.endOfStream, videoRecorder.unbounded)
                else
                    videoRecorder.finishPrepare()
            }

            // Completes the holder's pending result with argument, which may be null.
            1 -> (target as CallbackHolder).result.success(argument)

            2 -> (argument as ResultConsumer).accept(target as CameraRequest)

            // Releases target first, then releases argument only when it is non-null.
            3 ->
            {
                (target as ImageReleaser).release()

                (argument as ImageReleaser?)?.release()
            }

            4 -> (argument as ResultConsumer).accept(target as ProcessedRequest)

            5 -> (target as ImageProcessor).process(argument as ProcessingInput)

            // Transforms on the calling thread and hands each outcome to
            // ExecutorHolder.executor(), so the completion steps run on that executor and not
            // here.
            6 ->
            {
                val imageTransformer = target as ImageTransformer
                val captureConfig = argument as CaptureConfig
                val pendingCapture = captureConfig.pendingCapture

                try
                {
                    // Without output options the image stays in memory and goes to code 7; with
                    // them it is written to a file and the file result goes to code 8.
                    if (pendingCapture.outputOptions == null)
                    {
                        val processedImage = imageTransformer.transform(captureConfig)

                        ExecutorHolder.executor().execute(DispatchTask(7, pendingCapture, processedImage))
                    }
                    else
                    {
                        val builder = imageTransformer.transformToFile(captureConfig)

                        ExecutorHolder.executor().execute(DispatchTask(8, pendingCapture, builder))
                    }
                }
                catch (processingException: ProcessingException)
                {
                    // Every failure reaches code 9 as a ProcessingException. OutOfMemoryError is
                    // caught too, so a low-memory transform is reported as an error instead of
                    // escaping this thread.
                    ExecutorHolder.executor().execute(DispatchTask(9, pendingCapture, processingException))
                }
                catch (outOfMemoryError: OutOfMemoryError)
                {
                    ExecutorHolder.executor().execute(DispatchTask(9, pendingCapture, ProcessingException("Processing failed due to low memory.", outOfMemoryError)))
                }
                catch (runtimeException: RuntimeException)
                {
                    ExecutorHolder.executor().execute(DispatchTask(9, pendingCapture, ProcessingException("Processing failed.", runtimeException)))
                }
            }

            // Codes 7, 8 and 9 follow the same steps: check the thread, skip aborted requests,
            // require a finished capture stage, mark the request complete, then post the outcome
            // to the session's callback executor.
            7 ->
            {
                val request = (target as PendingCapture).request

                // ThreadChecker.checkMainThread guards that this runs on the main thread, so
                // ExecutorHolder.executor() has to deliver codes 7 to 9 there.
                ThreadChecker.checkMainThread()

                // An aborted request drops its result silently, and no callback of any kind
                // follows.
                if (!request.aborted)
                {
                    // Preconditions.checkState throws IllegalStateException with this message when
                    // the capture-stage future has not finished yet.
                    Preconditions.checkState(request.captureStage.future.isDone, "onImageCaptured() must be called before onFinalResult()")

                    request.markComplete()

                    val session = request.session
                    val processedImage = argument as ProcessedImage

                    // The in-memory image goes to the session through a CaptureCompleteTask.
                    session.callbackExecutor.execute(CaptureCompleteTask(session, processedImage))
                }
            }

            8 ->
            {
                val request = (target as PendingCapture).request

                ThreadChecker.checkMainThread()

                if (!request.aborted)
                {
                    Preconditions.checkState(request.captureStage.future.isDone, "onImageCaptured() must be called before onFinalResult()")

                    request.markComplete()

                    val session = request.session
                    val fileResult = argument as ImageFileResult

                    // The saved-file result continues as code 12 on the callback executor.
                    session.callbackExecutor.execute(DispatchTask(12, session, fileResult))
                }
            }

            9 ->
            {
                val request = (target as PendingCapture).request

                ThreadChecker.checkMainThread()

                if (!request.aborted)
                {
                    Preconditions.checkState(request.captureStage.future.isDone, "onImageCaptured() must be called before onFinalResult()")

                    request.markComplete()

                    val exception = argument as ProcessingException

                    ThreadChecker.checkMainThread()

                    val session = request.session

                    // The error continues as code 11 on the callback executor.
                    session.callbackExecutor.execute(DispatchTask(11, session, exception))
                }
            }

            10 -> (target as CaptureQueue).pendingRequests.remove(argument as CaptureRequestRecord)

            11 ->
            {
                // Requires a callback and throws with this message when none is set.
                val callback = (target as CaptureSession).callback
                    ?: throw IllegalStateException("One and only one callback is allowed.")

                val exception = argument as ProcessingException

                // After logging, the waiting coroutine is resumed with false, so it sees a failed
                // capture and not an exception.
                Log.e("H.i", "Error capturing picture", exception)

                (callback.continuation as CancellableContinuation<Boolean>).resumeWith(Result.success(false))
            }

            12 ->
            {
                // The session must have a callback; the non-null assertion throws when it does
                // not.
                val callback = (target as CaptureSession).callback!!

                val fileResult = argument as ImageFileResult

                val settings = callback.settings as CameraSettings

                val colorMatrix = settings.colorMatrix

                // Apply the configured color matrix to the saved picture, unless it is the default one
                if (colorMatrix != null && settings.defaultColorMatrix != colorMatrix)
                {
                    // The Uri's path is used as a plain file path, so the result value must be a
                    // Uri that has a path.
                    val imageUri = fileResult.value as Uri

                    // EXIF is read before the file is overwritten, and saveAttributes later writes
                    // that metadata into the filtered JPEG, because Bitmap.compress writes none.
                    val exif = ExifInterface(imageUri.path!!)

                    val bitmap = BitmapFactory.decodeFile(imageUri.path)

                    // The output bitmap is a same-size ARGB_8888 copy, so the whole image passes
                    // through the filter.
                    val filteredBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)

                    val canvas = Canvas(filteredBitmap)

                    val paint = Paint()

                    // Each element is converted through Double to Float. ColorMatrixColorFilter
                    // reads a 4x5 row-major matrix, so the list needs at least 20 values.
                    val matrix = settings.colorMatrix!!.map { it.toDouble().toFloat() }.toFloatArray()

                    paint.colorFilter = ColorMatrixColorFilter(matrix)

                    // Drawing at the origin sends every pixel through the color filter.
                    canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint)

                    // The temporary file sits beside the original, so the rename below stays in
                    // the same directory.
                    val tempFile = File(imageUri.path + ".tmp")

                    try
                    {
                        // Writes a quality-100 JPEG beside the original, which it replaces only once
                        // whole; use closes the stream even when compress fails.
                        FileOutputStream(tempFile).use { stream ->
                            if (!filteredBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream))
                                // A false return from compress becomes an IOException and takes
                                // the failure path below.
                                throw IOException("Could not write ${tempFile.path}")
                        }

                        // renameTo reports failure by returning false. In that case the original
                        // file is left untouched and the capture fails.
                        if (!tempFile.renameTo(File(imageUri.path!!)))
                            throw IOException("Could not replace ${imageUri.path}")

                        // EXIF is saved after the rename, so it lands in the new file at the
                        // original path.
                        exif.saveAttributes()
                    }
                    catch (ioException: IOException)
                    {
                        // A failed rewrite is reported as a failed capture.
                        ioException.printStackTrace()
                        // Deletes the leftover temporary file. If the rename already succeeded,
                        // nothing remains and the delete has no effect.
                        tempFile.delete()
                        (callback.continuation as CancellableContinuation<Boolean>).resumeWith(Result.success(false))
                        // Returning here skips the location step, because the continuation has
                        // already been resumed with false.
                        return
                    }
                }

                val locationEnabled = settings.locationSettings.enabled

                val continuation = callback.continuation as CancellableContinuation<Boolean>

                if (locationEnabled)
                {
                    val dataHolder = callback.dataHolder as LiveDataHolder

                    // The task wraps the file result, the data holder and the continuation, so
                    // location lookup can finish the capture.
                    val locationTask = LocationRequestTask(fileResult, dataHolder, continuation, 2)

                    if (locationEnabled)
                    {
                        val activity = settings.activity!!

                        // 0 is PermissionChecker.PERMISSION_GRANTED. Only with fine location
                        // granted is the current location requested, cancellable through the
                        // settings' token source.
                        if (PermissionChecker.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == 0)
                        {
                            settings.fusedLocationClient
                                .getCurrentLocation(100, settings.cancellationTokenSource.token)
                                .addOnCompleteListener(DispatchCompleteListener(locationTask, 21))

                            // Returns without invoking the location task here, because the task
                            // was handed to the completion listener with code 21.
                            return
                        }
                    }

                    // Without the permission, the task is invoked with a null location.
                    locationTask.invoke(null)
                }
                else
                {
                    // Resumes only while the continuation is still pending, so a cancelled or
                    // already-resumed continuation is not resumed a second time.
                    if (CancellableContinuation.stateUpdater.get(continuation) is PendingState)
                        continuation.resumeWith(Result.success(true))
                }
            }

            13 ->
            {
                val callback = argument as FutureCallbackHolder

                val futureHolder = target as ResultFutureHolder

                try
                {
                    // Because onSuccess sits inside the try, an ExecutionException or
                    // InterruptedException thrown by it also goes to onFailure. Other exceptions
                    // propagate out of run.
                    callback.onSuccess(futureHolder.future.result)
                }
                catch (executionException: ExecutionException)
                {
                    callback.onFailure(executionException)
                }
                catch (interruptedException: InterruptedException)
                {
                    callback.onFailure(interruptedException)
                }
            }

            14 ->
            {
                val deferrableSurfaceHolder = target as DeferrableSurfaceHolder
                val errorMessage = argument as String?

                try
                {
                    // Waits for the surface's termination future. Only a normal completion
                    // decrements activeCount and logs the counts.
                    deferrableSurfaceHolder.terminationFuture.get()

                    deferrableSurfaceHolder.logSurfaceCount(DeferrableSurfaceHolder.activeCount.decrementAndGet(), DeferrableSurfaceHolder.totalCount.get(), "Surface terminated")
                }
                catch (exception: Exception)
                {
                    // On failure the argument string, when given, is logged as the stack trace,
                    // and activeCount is left unchanged.
                    Logger.w("DeferrableSurface", "Unexpected surface termination for $deferrableSurfaceHolder\nStack Trace:\n$errorMessage")

                    // Closed and use count are read under the surface's lock so the message shows
                    // one consistent state before the throw.
                    synchronized(deferrableSurfaceHolder.lock) {
                        val string = String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.", deferrableSurfaceHolder, deferrableSurfaceHolder.closed, deferrableSurfaceHolder.useCount)

                        throw IllegalArgumentException(string, exception)
                    }
                }
            }

            15 ->
            {
                val surfaceListFuture = target as SurfaceListFuture

                // Acts only if the future is still pending, so a list that completed in time is
                // left alone.
                if (!surfaceListFuture.isDone)
                {
                    val timeoutException = TimeoutException("Cannot complete surfaceList within 5000")

                    val completer = argument as CallbackToFutureAdapter.Completer<*>

                    // Fails the completer with the timeout first, then cancels the future and
                    // allows it to interrupt.
                    completer.setException(timeoutException)

                    surfaceListFuture.cancel(true)
                }
            }

            // Detaches the observer from the holder's LiveData.
            16 -> ((target as LiveDataHolder).liveData as LiveData<*>).removeObserver(argument as ObserverHolder)

            17 ->
            {
                val observableValue = ((target as LiveDataHolder).liveData as LiveData<*>).value as ObservableValue?

                val completer = argument as CallbackToFutureAdapter.Completer<Any?>

                // A LiveData with no value yet fails the completer. Otherwise the inner value is
                // set, and that value may itself be null.
                if (observableValue == null)
                    completer.setException(IllegalStateException("Observable has not yet been initialized with a value."))
                else
                    completer.set(observableValue.value)
            }

            18 ->
            {
                val observerHolder = target as ObserverHolder

                // Delivers only while the observer's active flag is set, so queued deliveries are
                // dropped once it is cleared.
                if (observerHolder.active.get())
                {
                    val observableValue = argument as ObservableValue

                    val value = observableValue.value

                    observerHolder.delegate.onChanged(value)
                }
            }

            19 ->
            {
                val controllerHolder = target as CameraControllerHolder

                val cameraController = controllerHolder.controllerRef.controller

                val surfaceConfig = argument as SurfaceConfig

                // Stored before the event is sent, so listeners that read the controller see the
                // new config.
                cameraController.surfaceConfig = surfaceConfig

                cameraController.listeners.sendEvent(25, ControllerTask(surfaceConfig))
            }

            20 ->
            {
                val controllerHolder = target as CameraControllerHolder

                val controllerRef = controllerHolder.controllerRef

                val captureRequestConfig = argument as CaptureRequestConfig

                val cameraController = controllerRef.controller

                cameraController.captureRequestConfig = captureRequestConfig

                val eventDispatcher = cameraController.eventDispatcher

                // Dispatches against the current entry with the fixed code and factory after the
                // config is stored.
                eventDispatcher.dispatch(eventDispatcher.currentEntry(), 1017, EventFactory(11))
            }

            21 ->
            {
                val controllerHolder = target as CameraControllerHolder

                val captureLock = argument as CaptureLock

                // The empty block waits until any thread holding captureLock releases it, and
                // makes that thread's writes visible here before dispatch.
                synchronized(captureLock) {}

                val cameraController = controllerHolder.controllerRef.controller

                val eventDispatcher = cameraController.eventDispatcher

                // Looks up the entry for the tracker's current key, which must be an EventKey.
                val eventEntry = eventDispatcher.entryFor(eventDispatcher.tracker.current as EventKey)

                eventDispatcher.dispatch(eventEntry, 1020, EntryEvent(eventEntry, captureLock, 22))

                // Clears the stored capture config only after the event has been dispatched.
                cameraController.captureRequestConfig = null
            }

            22 ->
            {
                val streamEntry = target as StreamEntry
                val streamOutput = argument as StreamOutput

                // beforeAttach runs before the output is assigned, and onUpdate runs after it.
                streamOutput.beforeAttach.run()

                streamEntry.output = streamOutput

                streamEntry.onUpdate.run()
            }

            23 ->
            {
                val streamRegistry = target as StreamRegistry
                val streamEntry = argument as StreamEntry

                synchronized(streamRegistry) {
                    val entries = streamRegistry.activeEntries

                    // Snapshots the active entries before the new one is added, so the loop below
                    // notifies only entries that were already active.
                    val hashSet = HashSet(entries)

                    streamRegistry.pendingEntries.remove(streamEntry)

                    streamRegistry.activeEntries.add(streamEntry)

                    val source = streamEntry.output?.source

                    // Drops the key mapping unless the output's source holds a persistent state. A
                    // missing source also drops it, while a missing output or key skips removal.
                    if (source == null || !(source.value as StreamState).isPersistent())
                    {
                        if (streamEntry.output?.key() != null)
                            streamRegistry.entriesByKey.remove(streamEntry.output?.key())
                    }

                    // Notifies the new entry first, then each previously active entry, all while
                    // holding the registry's lock.
                    streamRegistry.notifyEntry(streamEntry)

                    for (entry in hashSet)
                        streamRegistry.notifyEntry(entry)
                }
            }

            24 ->
            {
                val textureHolder = target as SurfaceTextureHolder

                val texture = textureHolder.surfaceTexture

                val surface = textureHolder.surface

                val updateTexture = argument as SurfaceTexture

                val updateSurface = Surface(updateTexture)

                // Installs the new texture and surface before any listener switches, so holders
                // read the current pair.
                textureHolder.surfaceTexture = updateTexture

                textureHolder.surface = updateSurface

                for (holder in textureHolder.listeners)
                    holder.controller.setSurface(updateSurface)

                // The old texture and surface are released only after every listener has moved to
                // the new surface. On a first swap both are null and nothing is released.
                texture?.release()
                surface?.release()
            }

            25 ->
            {
                val previewController = target as PreviewController

                val previewRequest = argument as PreviewRequest

                val executorHandle = previewController.executor

                val surfaceProvider = SurfaceProvider(2, previewController, previewRequest)

                // The executor and provider are recorded, and closeRequested is read, inside one
                // locked block. requestClose is then called outside the lock.
                val shouldSignal = synchronized(previewRequest.lock) {
                    previewRequest.executor = executorHandle

                    previewRequest.surfaceProvider = surfaceProvider

                    previewRequest.closeRequested
                }

                if (shouldSignal)
                    previewRequest.requestClose()

                val newSurface = previewRequest.surface

                val surfaceRegistry = previewController.surfaceRegistry

                // The registry is checked and made current before its output surfaces are touched.
                surfaceRegistry.checkInitialized(true)

                surfaceRegistry.makeCurrent()

                val outputSurfaces = surfaceRegistry.outputSurfaces

                // An unknown surface gets EMPTY_OUTPUT, while an existing mapping is kept as it
                // is.
                if (!outputSurfaces.containsKey(newSurface))
                    outputSurfaces[newSurface] = SurfaceRegistry.EMPTY_OUTPUT

                // Records which surface serves this request.
                previewController.surfaceOutputs[previewRequest] = newSurface
            }

            // Adds argument to the controller's preview listeners.
            26 -> (target as PreviewController).listeners.add(argument as PreviewListener)

            27 ->
            {
                val previewController = target as PreviewController

                previewController.inputCount++

                val surfaceRegistry = previewController.surfaceRegistry

                surfaceRegistry.checkInitialized(true)

                surfaceRegistry.makeCurrent()

                // The new SurfaceTexture is created on the registry's texture id after the
                // registry has been made current.
                val surfaceTexture = SurfaceTexture(surfaceRegistry.textureId)

                val processRequest = argument as ProcessingInput

                val surfaceSize = processRequest.size

                // The producer's buffers take the requested size; for example, a 1920x1080 request
                // gives 1920x1080 buffers.
                surfaceTexture.setDefaultBufferSize(surfaceSize.width, surfaceSize.height)

                val surface = Surface(surfaceTexture)

                val textureEntry = SurfaceTextureEntry(previewController, surfaceTexture, surface)

                // The surface is handed over with the controller's executor and an entry that
                // holds the texture, the surface and the controller.
                processRequest.provide(surface, previewController.executor, textureEntry)

                // The frame listener is registered after the surface is provided and is delivered
                // on the controller's handler.
                surfaceTexture.setOnFrameAvailableListener(previewController, previewController.handler)
            }

            28 ->
            {
                val previewRequest = target as PreviewRequest

                // The consumer is read from the AtomicReference when this task runs, so the value
                // current at that time receives the wrapper.
                val consumerRef = (argument as AtomicReference<*>).get() as ConsumerRef<ResultWrapper>

                consumerRef.accept(ResultWrapper(previewRequest))
            }

            else ->
            {
                val executor = (target as ExecutorTask).executor

                // Posts a code-0 ResultRunnable that wraps argument to the task's executor.
                executor.execute(ResultRunnable(argument as ResultHolder, 0))
            }
        }
    }

    // Selects the branch in run. Target and argument are fixed at construction and cast by that
    // branch.
    val operation : Int

    val target : Any?

    val argument : Any?
}
