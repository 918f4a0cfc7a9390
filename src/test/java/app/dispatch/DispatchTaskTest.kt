/*
 * Robolectric tests that drive DispatchTask directly. run builds one task from an operation
 * number, a target and an argument and runs it on the test thread, and idle drains the main
 * looper, where ExecutorHolder's executor posts its work. Each test feeds in app objects and
 * records what reaches its callbacks in got, so most assertions check got's contents and order.
 * The capture tests build a whole pending capture around a small JPEG, then check the picture, the
 * saved file, its Exif data and the Boolean each capture resumes with.
 */
package app.dispatch

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.graphics.*
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper.getMainLooper
import android.util.Size
import android.view.Surface
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.MutableLiveData
import camera.*
import capture.*
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.firebase.remoteconfig.EntryEvent
import configs.*
import continuations.CancellableContinuation
import control.*
import controller.*
import events.EventFactory
import futures.SurfaceListFuture
import io.flutter.plugin.common.MethodChannel
import observable.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import plugin.*
import preview.*
import results.ResultHolder
import scheduling.ExecutorHolder
import settings.*
import streams.*
import tasks.*
import texture.*
import timing.*
import util.ConsumerRef
import java.io.File
import java.util.concurrent.*
import java.util.concurrent.CompletableFuture.*
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.*

fun run(operation: Int, target: Any?, argument: Any?) = DispatchTask(operation, target, argument).run()

/**
 * Runs everything queued on the main looper, so the steps posted by the main-thread executor
 * finish before the assertions.
 */
fun idle() = shadowOf(getMainLooper()).idle()

fun completer(): Pair<CallbackToFutureAdapter.Completer<Any?>, Future<Any?>>
{
    lateinit var completer: CallbackToFutureAdapter.Completer<Any?>
    // getFuture calls the resolver at once, so completer is set before it is returned; the
    // returned string only labels the future.
    val future = CallbackToFutureAdapter.getFuture { completer = it; "test" }
    return completer to future
}

/**
 * Returns the cause of a failed future. It blocks while the future is pending, and the test fails
 * if get does not throw ExecutionException.
 */
fun failure(future: Future<*>) = assertThrows(ExecutionException::class.java) { future.get() }.cause

// Native graphics, so that the colour matrix really filters the picture's pixels.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DispatchTaskTest
{
    val got = ArrayList<Any?>()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val pictures = MutableLiveData<ObservableValue>()
    val file = File(getApplication().cacheDir, "p.jpg")
    // A 4x5 identity colour matrix: 1 at indexes 0, 6, 12 and 18, the diagonal formed by the first
    // four entries of each row.
    val identity = List(20) { if (it % 6 == 0) 1 else 0 }

    fun jpeg(): ByteArray
    {
        // An 8x8 red picture saved as JPEG with an Exif make, so the tests can check size, colour
        // and Exif after processing. The file is deleted after reading, so it exists again only
        // once a capture writes it.
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ExifInterface(file.path).run { setAttribute(ExifInterface.TAG_MAKE, "Test"); saveAttributes() }
        return file.readBytes().also { file.delete() }
    }

    fun capture(matrix: List<Number>? = null, location: Boolean = false, output: File? = file, staged: Boolean = true): PendingCapture
    {
        // identity is always the default matrix; matrix is the requested one and is null unless
        // given.
        val settings = CameraSettings(activity, matrix, identity, LocationSettings(location), FusedLocationProviderClient(activity))
        // Each capture's Boolean result is appended to got through the continuation, and whatever
        // the capture publishes lands in pictures.
        val callback = SessionCallback(CancellableContinuation(Continuation(EmptyCoroutineContext) { got += it.getOrThrow() }), settings, LiveDataHolder(pictures))
        val request = CaptureRequestState(CaptureSession(ExecutorHolder.executor(), callback), CaptureStage())
        // Leaving the stage future incomplete is how a capture that is not yet staged is built.
        if (staged)
            request.captureStage.future.complete(Unit)
        return PendingCapture(request, output)
    }

    fun transform(pending: PendingCapture, transformer: ImageTransformer = ImageTransformer(), data: ByteArray = jpeg())
    {
        // Operation 6 runs the transformer on the JPEG, and idle then finishes the steps posted to
        // the main looper.
        run(6, transformer, CaptureConfig(pending, data))
        idle()
    }

    @Test
    fun picturesInMemory()
    {
        // With no output file the picture stays in memory: the 8-pixel-wide bitmap ends up on the
        // session callback.
        val pending = capture(output = null)
        transform(pending)
        assertEquals(8, pending.request.session.callback!!.picture!!.bitmap.width)
        val aborted = capture()
        aborted.request.aborted = true
        // An aborted request given to operation 7 adds nothing to got.
        run(7, aborted, null)
        assertThrows(IllegalStateException::class.java) { run(8, capture(staged = false), null) }
        // Only the in-memory capture resumed, and it resumed with true.
        assertEquals(listOf(true), got)
    }

    @Test
    fun failuresResumeWithFalse()
    {
        // Three bytes do not decode, which gives the first failure. The next two failures come
        // from transformToFile throwing each error.
        transform(capture(output = null), data = ByteArray(3))
        for (error in listOf(OutOfMemoryError(), IllegalStateException()))
            transform(capture(), object : ImageTransformer() { override fun transformToFile(config: CaptureConfig) = throw error })
        // A picture wider than a JPEG can be is not written back: the file stays whole and the capture fails.
        val wide = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(65501, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // A matrix other than identity, so this capture goes down the filtering path.
        transform(capture(List(20) { 1 }), data = wide)
        assertArrayEquals(wide, file.readBytes())
        // Four captures, and every one resumed with false.
        assertEquals(listOf(false, false, false, false), got)
        // The logs under that tag show the decode failure and the two thrown errors in order; the
        // wide picture adds no entry there.
        assertEquals(listOf("Failed to decode the captured image.", "Processing failed due to low memory.", "Processing failed."),
            ShadowLog.getLogsForTag("H.i").map { it.throwable.message })
        // Operation 11 on a session without a callback throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run(11, CaptureSession(ExecutorHolder.executor(), null), null) }
    }

    @Test
    fun savedPictureFilteredWithExifKept()
    {
        val data = jpeg()
        // With no matrix, and then with identity, the saved file is byte for byte the JPEG that
        // was passed in.
        transform(capture(), data = data)
        transform(capture(identity), data = data)
        assertArrayEquals(data, file.readBytes())
        // Red goes to blue.
        transform(capture(List(20) { if (it == 10 || it == 18) 1.0 else 0 }))
        // Index 10 is the first entry of the blue row, so blue takes red's value, and 18 keeps
        // alpha. Or-ing 0x0f into each colour channel on both sides hides JPEG rounding.
        assertEquals(Color.BLUE or 0x0f0f0f, BitmapFactory.decodeFile(file.path).getPixel(4, 4) or 0x0f0f0f)
        // The Exif that jpeg() wrote survives the filtering.
        assertEquals("Test", ExifInterface(file.path).getAttribute(ExifInterface.TAG_MAKE))
        assertEquals(listOf(true, true, true), got)
        assertNull(pictures.value)
    }

    @Test
    fun locationAddedWhenEnabledAndPermitted()
    {
        transform(capture(location = true))
        // Without the permission, no location is written.
        assertNull(ExifInterface(file.path).latLong)
        // pictures now holds the saved file's Uri.
        assertEquals(file.path, (pictures.value!!.value as android.net.Uri).path)
        shadowOf(getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.5; longitude = 2.25 }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // With the permission granted and a fix simulated, the Exif latitude matches the fix to
        // within 1e-4.
        transform(capture(location = true))
        assertEquals(48.5, ExifInterface(file.path).latLong!![0], 1e-4)
        assertEquals(listOf(true, true), got)
    }

    @Test
    fun recorderTakesTimestamps()
    {
        val recorder = VideoRecorder(object : TimestampListener
        {
            override fun onTimestamp(timestamp: Long, endOfStream: Boolean, unbounded: Boolean) { got.addAll(listOf(timestamp, unbounded)) }
            override fun onPrepared(recorder: VideoRecorder) { got += "prepared" }
        }, false)
        // The unknown timestamp, marked as end of stream.
        val unset = CaptureResult(-9223372036854775807L, true)
        run(0, recorder, unset)
        assertSame(unset, recorder.timestampSource)
        assertEquals(7, recorder.recordingMode)
        recorder.recorderState = Any()
        // Once a recorder state exists, a known timestamp reaches the listener as not unbounded,
        // and the source becomes an UnsetTimestamp.
        run(0, recorder, CaptureResult(5000, false))
        assertTrue(recorder.timestampSource is UnsetTimestamp)
        assertEquals(1, recorder.recordingMode)
        assertEquals(listOf("prepared", 5000L, false), got)
    }

    @Test
    fun handsOnValues()
    {
        // Operation 1 answers the Dart call with success and the given value.
        run(1, CallbackHolder(object : MethodChannel.Result
        {
            override fun success(result: Any?) { got += result }
            override fun notImplemented() {}
        }), "done")
        val values = listOf(CameraRequest(), ProcessedRequest(), PreviewRequest(Surface(SurfaceTexture(1))))
        val consumer = ResultConsumer { got += it }
        run(2, values[0], consumer)
        run(4, values[1], consumer)
        // Operation 28 takes the consumer out of an AtomicReference and hands it a wrapper whose
        // request is the preview request.
        run(28, values[2], AtomicReference(ConsumerRef<ResultWrapper> { got += it.request }))
        val image = ImageReleaser { got += "closed" }
        run(3, image, null)
        // The image is closed both times; on the second run the releaser passed as the argument
        // also runs, after the close.
        run(3, image, ImageReleaser { got += "second" })
        assertEquals(listOf("done") + values + listOf("closed", "closed", "second"), got)
        val queue = CaptureQueue()
        queue.pendingRequests += CaptureRequestRecord()
        // Operation 10 removes the record from the queue's pending list.
        run(10, queue, queue.pendingRequests[0])
        assertTrue(queue.pendingRequests.isEmpty())
        val encoder = ResultHolder("Encoder", null)
        // The executor runs tasks inline. Afterwards the encoder is in state 9, the state that
        // finish ends in.
        run(-1, ExecutorTask { it.run() }, encoder)
        assertEquals(9, encoder.state)
    }

    @Test
    fun futuresAndSurfaces()
    {
        val callback = object : FutureCallbackHolder
        {
            override fun onSuccess(value: Any?) { got += value }
            override fun onFailure(error: Throwable) { got += error.cause?.message }
        }
        // Operation 13 passes a completed value to onSuccess. A failure arrives wrapped, with the
        // original exception as its cause.
        run(13, ResultFutureHolder(ResultFuture(completedFuture("ok"))), callback)
        run(13, ResultFutureHolder(ResultFuture(failedFuture<Any>(Exception("bad")))), callback)
        assertEquals(listOf("ok", "bad"), got)

        val active = DeferrableSurfaceHolder.activeCount.get()
        run(14, DeferrableSurfaceHolder(completedFuture(null)), null)
        // A surface whose termination future succeeds leaves the live count where it was.
        assertEquals(active, DeferrableSurfaceHolder.activeCount.get())
        // A failed termination future makes operation 14 throw IllegalArgumentException with a
        // message that describes the surface.
        val failed = assertThrows(IllegalArgumentException::class.java) { run(14, DeferrableSurfaceHolder(failedFuture<Any>(Exception())), "trace") }
        assertTrue(failed.message!!.endsWith("[closed: false, use_count: 0] terminated with unexpected exception."))

        val (completer, outer) = completer()
        // An empty surface list does not complete the outer future.
        run(15, SurfaceListFuture(completedFuture(listOf())), completer)
        assertFalse(outer.isDone)
        val list = CompletableFuture<List<Surface>>()
        run(15, SurfaceListFuture(list), completer)
        // A list future that is still pending is cancelled, and the outer future fails with
        // TimeoutException.
        assertTrue(list.isCancelled)
        assertTrue(failure(outer) is TimeoutException)
    }

    @Test
    fun liveDataObservers()
    {
        val liveData = MutableLiveData<ObservableValue>()
        val empty = completer()
        run(17, LiveDataHolder(liveData), empty.first)
        // Reading a LiveData that has no value fails the future with IllegalStateException.
        assertTrue(failure(empty.second) is IllegalStateException)
        // A direct executor, so forwarded values arrive at once.
        val observer = ObserverHolder({ it.run() }) { got += it }
        liveData.observeForever(observer)
        liveData.value = ObservableValue("a")
        val value = completer()
        run(17, LiveDataHolder(liveData), value.first)
        assertEquals("a", value.second.get())
        // Operation 16 removes the observer from the LiveData.
        run(16, LiveDataHolder(liveData), observer)
        assertFalse(liveData.hasObservers())
        observer.active.set(false)
        // Run by hand with active cleared, operation 18 forwards nothing.
        run(18, observer, ObservableValue("b"))
        assertEquals(listOf("a"), got)
    }

    @Test
    fun controllerEvents()
    {
        val controller = CameraController()
        // The controller listeners and the event listeners both record into got, so their
        // interleaving is checked too.
        controller.listeners += ControllerListener { id, event -> got.addAll(listOf(id, (event as ControllerTask).surfaceConfig)) }
        controller.eventDispatcher.listeners += EventListener { entry, id, event -> got.addAll(listOf(entry.key, id, event)) }
        val holder = CameraControllerHolder(ControllerRef(controller))
        val surfaceConfig = SurfaceConfig()
        run(19, holder, surfaceConfig)
        // This DispatchTask takes a holder, a config and an event instead of an operation number;
        // running it stores a capture request config on the controller.
        DispatchTask(holder, CaptureRequestConfig(), ControllerEvent()).run()
        assertNotNull(controller.captureRequestConfig)
        val key = EventKey("item")
        controller.eventDispatcher.tracker.current = key
        // Operation 21 clears captureRequestConfig again.
        run(21, holder, CaptureLock())
        assertNull(controller.captureRequestConfig)
        // Event objects are compared by their kind numbers, and all other values as they are.
        assertEquals(listOf(25, surfaceConfig, null, 1017, 11, key, 1020, 22), got.map { (it as? EventFactory)?.kind ?: (it as? EntryEvent)?.kind ?: it })
    }

    @Test
    fun streamEntries()
    {
        val registry = StreamRegistry()
        val earlier = StreamEntry { got += "earlier" }
        val entry = StreamEntry { got += "entry" }
        registry.activeEntries += earlier
        registry.pendingEntries += entry
        registry.entriesByKey["k"] = entry
        // Operation 22 attaches the output and operation 23 then passes the entry to the registry.
        // Between them they produce attach, entry twice and earlier, in that order.
        run(22, entry, StreamOutput({ got += "attach" }, ObservableValue(StreamState(true)), "k"))
        run(23, registry, entry)
        assertEquals(listOf("attach", "entry", "entry", "earlier"), got)
        // The entry joins the active set and keeps its key while its state is persistent.
        assertEquals(setOf(earlier, entry), registry.activeEntries)
        assertSame(entry, registry.entriesByKey["k"])
        entry.output = StreamOutput({}, ObservableValue(StreamState(false)), "k")
        run(23, registry, entry)
        // With a state that is not persistent, the key is dropped.
        assertTrue(registry.entriesByKey.isEmpty())
    }

    @Test
    fun previewSurfaces()
    {
        val holder = SurfaceTextureHolder()
        holder.listeners += TextureListener(SurfaceTarget { got += it })
        // Each new texture gets a new surface, which is handed to the listener, and the previous
        // surface is released.
        run(24, holder, SurfaceTexture(1))
        val first = holder.surface!!
        run(24, holder, SurfaceTexture(2))
        assertEquals(listOf(first, holder.surface), got)
        assertFalse(first.isValid)

        val registry = SurfaceRegistry(3)
        val controller = PreviewController(ExecutorHolder.executor(), Handler(getMainLooper()), registry) {}
        val request = PreviewRequest(Surface(SurfaceTexture(4)))
        run(25, controller, request)
        // A connected request's surface is registered with the shared empty marker.
        assertSame(SurfaceRegistry.EMPTY_OUTPUT, registry.outputSurfaces[request.surface])
        // A close asked for before the request was connected is carried out once it is.
        val closed = PreviewRequest(Surface(SurfaceTexture(5)))
        closed.requestClose()
        run(25, controller, closed)
        idle()
        // Only the first request stays connected; the one closed early is no longer in the map.
        assertEquals(mapOf(request to request.surface), controller.surfaceOutputs)

        val listener = PreviewListener {}
        run(26, controller, listener)
        assertEquals(listOf(listener), controller.listeners)
        val input = ProcessingInput(Size(4, 3))
        // Operation 5 makes an input surface for the controller.
        run(5, controller, input)
        idle()
        assertEquals(1, controller.inputCount)
        input.release()
        idle()
        // Releasing the input, once the main looper runs, lowers the count and invalidates its
        // surface.
        assertEquals(0, controller.inputCount)
        assertFalse(input.surface!!.isValid)
    }
}
