package app.dispatch

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper.getMainLooper
import android.util.Size
import android.view.Surface
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.MutableLiveData
import camera.*
import capture.*
import com.google.firebase.remoteconfig.d_2
import configs.*
import control.*
import controller.*
import events.EventFactory
import futures.SurfaceListFuture
import io.flutter.plugin.common.MethodChannel
import observable.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import plugin.CallbackHolder
import preview.*
import results.ResultHolder
import scheduling.ExecutorHolder
import streams.*
import tasks.*
import texture.*
import timing.CaptureResult
import timing.UnsetTimestamp
import util.ConsumerRef
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

fun run(operation: Int, target: Any?, argument: Any?) = DispatchTask(operation, target, argument).run()

fun idle() = shadowOf(getMainLooper()).idle()

val direct = Executor { it.run() }

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest
{
    @Test
    fun recorderTakesTimestamps()
    {
        val heard = ArrayList<Any>()
        val recorder = VideoRecorder(object : TimestampListener
        {
            override fun onTimestamp(timestamp: Long, endOfStream: Boolean, unbounded: Boolean) { heard.addAll(listOf(timestamp, unbounded)) }
            override fun onPrepared(recorder: VideoRecorder) { heard += "prepared" }
        }, false)
        val unset = CaptureResult(-9223372036854775807L, true)
        run(0, recorder, unset)
        assertSame(unset, recorder.timestampSource)
        assertEquals(7, recorder.recordingMode)
        assertEquals(listOf("prepared"), heard)
        recorder.recorderState = Any()
        run(0, recorder, CaptureResult(5000, false))
        assertTrue(recorder.timestampSource is UnsetTimestamp)
        assertEquals(1, recorder.recordingMode)
        assertEquals(listOf("prepared", 5000L, false), heard)
    }

    @Test
    fun handsOnValues()
    {
        val got = ArrayList<Any?>()
        run(1, CallbackHolder(object : MethodChannel.Result
        {
            override fun success(result: Any?) { got += result }
            override fun notImplemented() {}
        }), "done")
        val cameraRequest = CameraRequest()
        val processed = ProcessedRequest()
        run(2, cameraRequest, ResultConsumer { got += it })
        run(4, processed, ResultConsumer { got += it })
        val image = ImageReleaser { got += "closed" }
        run(3, image, null)
        run(3, image, ImageReleaser { got += "second" })
        val preview = PreviewRequest(Surface(SurfaceTexture(1)))
        run(28, preview, AtomicReference(ConsumerRef<ResultWrapper> { got += it.request }))
        val queue = CaptureQueue()
        val record = CaptureRequestRecord()
        queue.pendingRequests += record
        run(10, queue, record)
        val holder = ResultHolder("Encoder", null)
        run(-1, ExecutorTask(direct), holder)
        assertEquals(listOf("done", cameraRequest, processed, "closed", "closed", "second", preview), got)
        assertTrue(queue.pendingRequests.isEmpty())
        assertEquals(9, holder.state)
    }

    @Test
    fun futuresAndSurfaces()
    {
        val got = ArrayList<Any?>()
        val callback = object : FutureCallbackHolder
        {
            override fun onSuccess(value: Any?) { got += value }
            override fun onFailure(error: Throwable) { got += error.cause?.message }
        }
        run(13, ResultFutureHolder(ResultFuture(CompletableFuture.completedFuture("ok"))), callback)
        run(13, ResultFutureHolder(ResultFuture(CompletableFuture.failedFuture<Any>(Exception("bad")))), callback)
        assertEquals(listOf("ok", "bad"), got)

        val active = DeferrableSurfaceHolder.activeCount.get()
        run(14, DeferrableSurfaceHolder(CompletableFuture.completedFuture(null)), "trace")
        assertEquals(active, DeferrableSurfaceHolder.activeCount.get())
        val failed = assertThrows(IllegalArgumentException::class.java) { run(14, DeferrableSurfaceHolder(CompletableFuture.failedFuture<Any>(Exception())), "trace") }
        assertTrue(failed.message!!.contains("[closed: false, use_count: 0] terminated with unexpected exception."))

        lateinit var completer: CallbackToFutureAdapter.Completer<Any?>
        val outer = CallbackToFutureAdapter.getFuture { completer = it; "surfaceList" }
        run(15, SurfaceListFuture(CompletableFuture.completedFuture(listOf())), completer)
        assertFalse(outer.isDone)
        val list = CompletableFuture<List<Surface>>()
        run(15, SurfaceListFuture(list), completer)
        assertTrue(list.isCancelled)
        assertTrue(assertThrows(ExecutionException::class.java) { outer.get() }.cause is TimeoutException)
    }

    @Test
    fun liveDataObservers()
    {
        val got = ArrayList<Any?>()
        val liveData = MutableLiveData<ObservableValue>()
        lateinit var completer: CallbackToFutureAdapter.Completer<Any?>
        val empty = CallbackToFutureAdapter.getFuture { completer = it; "value" }
        run(17, LiveDataHolder(liveData), completer)
        assertTrue(assertThrows(ExecutionException::class.java) { empty.get() }.cause is IllegalStateException)
        val value = CallbackToFutureAdapter.getFuture { completer = it; "value" }
        val observer = ObserverHolder(direct) { got += it }
        liveData.observeForever(observer)
        liveData.value = ObservableValue("a")
        run(17, LiveDataHolder(liveData), completer)
        assertEquals("a", value.get())
        run(16, LiveDataHolder(liveData), observer)
        assertFalse(liveData.hasObservers())
        observer.active.set(false)
        run(18, observer, ObservableValue("b"))
        assertEquals(listOf("a"), got)
    }

    @Test
    fun controllerEvents()
    {
        val controller = CameraController()
        val got = ArrayList<Any?>()
        controller.listeners += ControllerListener { id, event -> got.addAll(listOf(id, (event as ControllerTask).surfaceConfig)) }
        controller.eventDispatcher.listeners += EventListener { entry, id, event -> got.addAll(listOf(entry.key, id, event)) }
        val holder = CameraControllerHolder(ControllerRef(controller))
        val surfaceConfig = SurfaceConfig()
        run(19, holder, surfaceConfig)
        assertSame(surfaceConfig, controller.surfaceConfig)
        DispatchTask(holder, CaptureRequestConfig(), ControllerEvent()).run()
        assertNotNull(controller.captureRequestConfig)
        val key = EventKey("item")
        controller.eventDispatcher.tracker.current = key
        run(21, holder, CaptureLock())
        assertNull(controller.captureRequestConfig)
        assertEquals(listOf(25, surfaceConfig, null, 1017), got.subList(0, 4))
        assertEquals(11, (got[4] as EventFactory).kind)
        assertEquals(listOf(key, 1020), got.subList(5, 7))
        assertEquals(22, (got[7] as d_2).c)
    }

    @Test
    fun streamEntries()
    {
        val got = ArrayList<String>()
        val registry = StreamRegistry()
        val earlier = StreamEntry { got += "earlier" }
        registry.activeEntries += earlier
        val entry = StreamEntry { got += "entry" }
        registry.pendingEntries += entry
        registry.entriesByKey["k"] = entry
        run(22, entry, StreamOutput({ got += "attach" }, ObservableValue(StreamState(true)), "k"))
        run(23, registry, entry)
        assertEquals(listOf("attach", "entry", "entry", "earlier"), got)
        assertEquals(setOf(earlier, entry), registry.activeEntries)
        assertTrue(registry.pendingEntries.isEmpty())
        assertSame(entry, registry.entriesByKey["k"])
        entry.output = StreamOutput({}, ObservableValue(StreamState(false)), "k")
        run(23, registry, entry)
        assertTrue(registry.entriesByKey.isEmpty())
    }

    @Test
    fun previewSurfaces()
    {
        val holder = SurfaceTextureHolder()
        val surfaces = ArrayList<Surface>()
        holder.listeners += TextureListener(SurfaceTarget { surfaces += it })
        run(24, holder, SurfaceTexture(1))
        val first = holder.surface!!
        run(24, holder, SurfaceTexture(2))
        assertEquals(listOf(first, holder.surface), surfaces)
        assertFalse(first.isValid)

        val registry = SurfaceRegistry(3)
        val controller = PreviewController(ExecutorHolder.executor(), Handler(getMainLooper()), registry) {}
        val request = PreviewRequest(Surface(SurfaceTexture(4)))
        run(25, controller, request)
        assertSame(SurfaceRegistry.EMPTY_OUTPUT, registry.outputSurfaces[request.surface])
        assertSame(request.surface, controller.surfaceOutputs[request])
        val closed = PreviewRequest(Surface(SurfaceTexture(5)))
        closed.requestClose()
        run(25, controller, closed)
        idle()
        assertEquals(listOf(request), controller.surfaceOutputs.keys.toList())

        val frames = ArrayList<SurfaceTexture>()
        run(26, controller, PreviewListener { frames += it })
        val input = ProcessingInput(Size(4, 3))
        run(5, controller, input)
        idle()
        assertEquals(1, controller.inputCount)
        assertTrue(input.surface!!.isValid)
        input.release()
        idle()
        assertEquals(0, controller.inputCount)
        assertFalse(input.surface!!.isValid)
    }
}
