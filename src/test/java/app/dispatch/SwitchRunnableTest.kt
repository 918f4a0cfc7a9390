/*
 * Drives SwitchRunnable through `go`, where an integer kind picks which action the runnable
 * performs with its three arguments. Each test covers one group of kinds and checks the side
 * effects on fakes, futures and the shared `log` list. Most work runs inline through the `now`
 * executor, so results are in place before the assertions. Where work is posted or pooled, the
 * test runs the queued task by hand or waits for the pool first. Robolectric runs each test on the
 * main looper's thread, which the main-thread-only kinds rely on.
 */
package app.dispatch

import B.*
import D.*
import H.ExecutorHandle
import I2.LoadListener
import J.CaptureState
import J3.CaptureCallback
import N.CaptureRecord
import P0.*
import S.*
import V.*
import Z.*
import android.app.Activity
import android.content.Intent
import android.content.pm.*
import android.graphics.*
import android.hardware.camera2.CameraCharacteristics.*
import android.media.MediaCodec
import android.net.Uri
import android.os.*
import android.view.*
import android.webkit.*
import android.widget.FrameLayout
import androidx.fragment.app.*
import androidx.lifecycle.MutableLiveData
import camera.LiveDataHolder
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.collect.ImmutableList
import com.google.firebase.*
import com.google.firebase.remoteconfig.internal.ConfigContainer
import futures.SurfaceListFuture
import io.flutter.embedding.android.*
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth.*
import io.flutter.plugins.firebase.core.*
import io.flutter.plugins.firebase.crashlytics.*
import io.flutter.plugins.firebase.dynamiclinks.*
import io.flutter.plugins.firebase.firebaseremoteconfig.*
import io.flutter.plugins.firebase.messaging.*
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import k1.*
import observable.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import preview.*
import results.ResultHolder
import r2.SurfaceTracker
import u.*
import u.AudioStates.State
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The kind is passed last to the constructor, and `run` is called at once on the calling thread,
 * so any effect that is not posted has happened when `go` returns.
 */
fun go(kind: Int, a: Any?, b: Any? = null, c: Any? = null) = SwitchRunnable(a, b, c, kind).run()

@RunWith(RobolectricTestRunner::class)
class SwitchRunnableTest {
    // JUnit makes a new instance per test, so the log starts empty each time. Assertions compare
    // its exact contents and order, so each callback must append once per call.
    private val log = ArrayList<Any?>()
    // Runs every task inline on the caller. Tests also compare stored executors to it by identity
    // (===) to prove it was kept rather than wrapped.
    private val now = ExecutorHandle { it.run() }
    private val ctx = getApplication()
    // A single point at the centre, in coordinates from 0 to 1. On the 4000x3000 sensor from
    // `control` it maps to a region centred on (2000, 1500).
    private val p = listOf(PointF(0.5f, 0.5f))

    @Test
    fun handsValuesToCallbacks() {
        // Kind 0: the listener gets the holder's code and text, and the third argument arrives as
        // its error, giving "200 ok late".
        go(0, ResponseHolder(200, "ok"), ResponseListener { c, p, e -> log += "$c $p ${e!!.message}" }, Failure("late"))
        // Kind 5: the callback gets the record's id and the map entry, which prints as "1=2", so
        // the log line is "7 1=2".
        go(5, CaptureCallback { r, e -> log += "${r.id} $e" }, CaptureRecord(7), mapOf(1 to 2).entries.first())
        // Built directly with a null fourth argument. The test expects the callback to get an
        // error whose message is "broken" and whose cause is null.
        SwitchRunnable(ErrorCallback { log += "${it.message} ${it.cause}" }, 3, "broken", null).run()
        val registry = ListenerRegistry("info")
        // Kind 13: the listener fires inline with 12 and the registry's info. At that moment the
        // registry must already hold `now` as its only value, hence "12 info true".
        go(13, registry, Listener { what, info -> log += "$what $info ${registry.listeners.values.single() === now}" }, now)
        assertEquals(listOf("200 ok late", "7 1=2", "broken null", "12 info true"), log)
    }

    @Test
    fun postsSurfaceListTimeout() {
        val posted = ArrayList<Runnable>()
        val (c, f) = completer()
        val list = SurfaceListFuture(CompletableFuture())
        // Kind 1 posts its timeout task instead of running it. `single()` also checks that exactly
        // one task was posted.
        go(1, ExecutorHandle { posted += it }, list, c)
        posted.single().run()
        // Once the posted task has run, the surface-list future must be cancelled and the
        // completer must fail with TimeoutException.
        assertTrue(list.isCancelled && failure(f) is TimeoutException)
    }

    @Test
    fun movesObserver() {
        val data = MutableLiveData(ObservableValue(1))
        val prev = ObserverHolder({ log += "prev" }, {})
        // observeForever delivers the current value at once, which logs "prev" before kind 2 runs.
        data.observeForever(prev)
        go(2, LiveDataHolder(data), prev, ObserverHolder({ log += "next" }, {}))
        data.value = ObservableValue(2)
        // Kind 2 swaps observers. "next" logs once on registration, with the current value, and
        // once for the new value. "prev" does not log again, which shows it was removed.
        assertEquals(listOf("prev", "next", "next"), log)
    }

    @Test
    fun usesPreviewController() {
        val p = PreviewController(now, Handler(Looper.getMainLooper()), SurfaceRegistry(0)) { log += it }
        val r = Runnable { log += p.active }
        // `r` reads `p.active` when it runs, so the two calls log true, and then false after the
        // flag is cleared.
        go(3, p, r, null)
        p.active = false
        go(3, p, null, r)
        val (c, ok) = completer()
        val request = Request()
        // Kind 4 hands the request to the controller's lambda, which logs it, and completes the
        // completer with null.
        go(4, p, request, c)
        assertNull(ok.get())
        assertEquals(listOf(true, false, request), log)
        val (c2, bad) = completer()
        // When the lambda throws, the throw is not raised to the caller; the completer fails with
        // its message instead.
        go(4, PreviewController(now, p.handler, p.surfaceRegistry) { error("closed") }, request, c2)
        assertEquals("closed", failure(bad)?.message)
    }

    private fun loadFont() {
        val pool = Executors.newFixedThreadPool(1) as ThreadPoolExecutor
        // Kind 7 loads the emoji font on the given pool and reports either the buffer or the
        // failure.
        go(7, LoaderHolder(ctx), object : LoadListener {
            override fun onLoaded(font: ByteBuffer) { log += font.remaining() }
            override fun onFailure(e: Throwable) { log += e.message }
        }, pool)
        // awaitTermination returns true only if the pool has shut down, so this passes only when
        // the load path shuts the pool down after finishing.
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS))
    }

    @Test
    fun loadsFontFromProviderOnItsPool() {
        // With no provider registered, the first load fails with the "not available" message.
        loadFont()
        val info = ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = "fonts" } }
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent("androidx.content.action.LOAD_EMOJI_FONT"), info)
        // The registered stream holds the 4 bytes of "font", so the second load reports a buffer
        // with 4 remaining bytes.
        shadowOf(ctx.contentResolver).registerInputStream(Uri.parse("content://fonts"), "font".byteInputStream())
        loadFont()
        assertEquals(listOf("EmojiCompat font provider not available on this device.", 4), log)
    }

    @Test
    fun cancelsSurfaceUpdateOnMainThreadOnly() {
        val cb = object : SurfaceCallback {}
        val owner = SurfaceOwner().apply { state.listeners += cb; pending += cb }
        val flag = AtomicBoolean()
        // Run on another thread, where kind 8 must refuse to act.
        val off = Executors.newSingleThreadExecutor().submit { go(8, flag, owner, cb) }
        // Future.get wraps the thrown IllegalStateException in an ExecutionException, hence
        // `.cause`. The flag must stay false.
        assertTrue(runCatching { off.get() }.exceptionOrNull()!!.cause is IllegalStateException && !flag.get())
        go(8, flag, owner, cb)
        // On the main thread, kind 8 sets the flag and removes `cb` from both the listeners and
        // the pending set.
        assertTrue(flag.get() && owner.state.listeners.isEmpty() && owner.pending.isEmpty())
    }

    @Test
    fun setsAudioCallbacks() {
        val cb = object : AudioCallback {}
        // Kind 9 stores the executor and callback only in the CONFIGURED state. STARTED raises an
        // AssertionError, and a null state leaves the callback unset.
        val configured = AudioStreamHolder(State.CONFIGURED).also { go(9, it, now, cb) }
        assertTrue(configured.executor === now && configured.callback === cb)
        assertThrows(AssertionError::class.java) { go(9, AudioStreamHolder(State.STARTED), now, cb) }
        assertNull(AudioStreamHolder(null).also { go(9, it, now, cb) }.callback)
        val stream = AudioStream(8000)
        // Kind 10 creates the recording callback on its first call.
        go(10, AudioStreamOwner(stream), StreamCallback {}, now)
        val recording = stream.recordingCallback!!
        val later = ExecutorHandle {}
        go(10, AudioStreamOwner(stream), StreamCallback {}, later)
        // A second call before the start replaces the executor but keeps the same recording
        // callback object.
        assertTrue(stream.executor === later && stream.recordingCallback === recording)
        stream.started.set(true)
        // Once `started` is true, kind 10 throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { go(10, AudioStreamOwner(stream), StreamCallback {}, now) }
    }

    @Test
    fun finishesEncoderByState() {
        // Registers a shadow encoder named "enc", so createByCodecName below succeeds.
        ShadowMediaCodec.addEncoder("audio/raw", ShadowMediaCodec.CodecConfig(8, 8) { _, _ -> })
        // Builds a holder in the given state with one buffer and an optional pending request, then
        // runs kind 12 on it.
        fun run(state: Int, pending: Any? = null) = ResultHolder("enc", MediaCodec.createByCodecName("enc")).apply {
            setState(state)
            buffers += 1
            this.pending = pending
            go(12, this, arrayListOf<Any>(), Runnable {})
        }
        val flushed = run(2, FlushRequest())
        // State 2 with a flush request flushes, moves to state 1 and keeps the codec.
        assertTrue(flushed.flushed && flushed.state == 1 && flushed.codec != null)
        val s5 = run(5)
        // State 5 drops the codec but keeps the buffers, then moves to state 1. State 6 clears the
        // buffers, and state 7 ends in state 9.
        assertTrue(s5.codec == null && s5.buffers.isNotEmpty() && s5.state == 1)
        assertTrue(run(6).buffers.isEmpty())
        assertEquals(9, run(7).state)
    }

    @Test
    fun postsErrorTaskUnlessRejected() {
        val owner = ResultOwner(ResultHolder("enc", null))
        val cb = ErrorCallback { log += it.message }
        go(14, owner, now, cb)
        // The executor rejects the task. The RejectedExecutionException must not escape `go`, and
        // nothing is logged.
        go(14, owner, ExecutorHandle { throw RejectedExecutionException() }, cb)
        owner.result!!.setState(8)
        go(14, owner, now, cb)
        // After setState(8), kind 14 posts nothing, so only the first call logged.
        assertEquals(listOf("Error 1"), log)
    }

    @Test
    fun endsViewTransition() {
        val host = FrameLayout(ctx)
        val child = View(ctx)
        host.addView(child)
        host.startViewTransition(child)
        // Because the child is in a view transition, removeView leaves `host` as its parent until
        // the transition ends.
        host.removeView(child)
        val op = SpecialEffect.Operation()
        go(15, host, child, SpecialEffect(SpecialEffect.Info(op)))
        // A null parent shows that kind 15 ended the transition; the operation's effects must also
        // be cleared.
        assertTrue(child.parent == null && op.effects.isEmpty())
        // The callback read is not kept: the kind only has to reach the fragment it picks.
        go(16, FragmentStateHolder(FragmentStateHolder.Managed()), FragmentStateHolder(FragmentStateHolder.Managed()), TransitionRecord(true))
    }

    @Test
    fun forwardsPluginCalls() {
        // Kind 17 passes the key and the container's value for it to the source, giving "c=red".
        go(17, b4.ConfigSource { k, v -> log += "$k=$v" }, "c", ConfigContainer(mapOf("c" to "red")))
        val keys = KeyEmbedderResponder()
        go(18, keys, KeyboardMap.KeyPair(4, 97), KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        // The app is named "a", so the auth call below, which names "b", fails with
        // IllegalStateException.
        val app = FirebaseApp.initializeApp(ctx, FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("k").build(), "a")
        go(19, AuthPigeonFirebaseApp("b"), object : Result<Any?> {
            override fun success(result: Any?) {}
            override fun error(error: Throwable) { log += error.javaClass }
        }, true)
        // Reads `task.result` at once, which works only if the kind completed the task
        // synchronously.
        fun call(kind: Int, a: Any?, b: Any?) = TaskCompletionSource<Any?>().also { go(kind, a, b, it) }.task.result
        log += call(6, FlutterFirebaseDynamicLinksPlugin(), mapOf("uriPrefix" to "a://p", "link" to "l"))
        log += (call(20, FlutterFirebaseCorePlugin(), app) as Map<*, *>)["name"]
        log += TaskCompletionSource<Void?>().also { go(21, FlutterFirebaseCrashlyticsPlugin(), it, app) }.task.isSuccessful
        // Remote config returns the map stored under the app's name "a".
        log += call(22, FirebaseRemoteConfigPlugin(mapOf("a" to mapOf("k" to 1))), app)
        log += call(23, FlutterFirebaseMessagingPlugin(), mapOf("topic" to "news"))
        val api = WebViewClientProxyApi()
        // The proxy answers every request method with the same Uri, so the clients read "u:1" as
        // its URL.
        val req = Proxy.newProxyInstance(ctx.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse("u:1") }
        val web = WebView(ctx)
        go(24, WebViewClientProxyApi.WebViewClientCompatImpl(api), web, req)
        // Both client variants record the URL, giving two "u:1" entries. The key event records the
        // pair as 4L to 97L.
        go(25, WebViewClientProxyApi.WebViewClientImpl(api), web, req)
        log.addAll(listOf(keys.pressing, api.requests))
        assertEquals(listOf("c=red", IllegalStateException::class.java, mapOf("url" to "a://p?link=l"), "a", true, mapOf("k" to 1), null, mapOf(4L to 97L), listOf("u:1", "u:1")), log)
    }

    @Test
    fun updatesQueue() {
        val a = Item("a")
        val b = Item("b")
        val node = QueueNode()
        val holder = SessionHolder(QueueDispatcher(CameraController(listOf("a", "b"), 1), node))
        // Kind 26 with items a, b and selection b: the node gets an ImmutableList, first item a, a
        // result for b, and knows both items.
        go(26, holder, T4.ItemSource { listOf(a, b) }, b)
        val result = node.result!!
        assertTrue(node.items is ImmutableList && node.firstItem === a && result.item === b && node.known == setOf(a, b))
        // An empty list with no selection empties `items` but keeps the first item, the last item
        // and the same result object.
        go(26, holder, T4.ItemSource { listOf() }, null)
        assertTrue(node.items.isEmpty() && node.firstItem === a && node.lastItem === b && node.result === result)
    }

    @Test
    fun syncsRootSurfaceControl() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = SurfaceView(activity).also { activity.setContentView(it) }
        // The view is the activity's content, so kind 27 syncs its surface and runs the runnable.
        val synced = SurfaceTracker().also { go(27, it, view, Runnable { log += "drawn" }) }
        // This SurfaceView is never attached, so no surfaces are set and "detached" is never
        // logged.
        val detached = SurfaceTracker().also { go(27, it, SurfaceView(activity), Runnable { log += "detached" }) }
        assertTrue(synced.surfaces != null && detached.surfaces == null && log == listOf("drawn"))
    }

    // Fake characteristics with a 4000x3000 active array. Only the AF and AE region maxima are
    // set; passing 0 leaves no regions allowed.
    private fun control(max: Int) = CameraControl(ShadowCameraCharacteristics.newCameraCharacteristics().also {
        shadowOf(it).set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        shadowOf(it).set(CONTROL_MAX_REGIONS_AF, max)
        shadowOf(it).set(CONTROL_MAX_REGIONS_AE, max)
    })

    // The controller is active by default, and each call makes its own scheduler.
    private fun focus(max: Int = 1) = FocusController(control(max), Executors.newSingleThreadScheduledExecutor()).apply { active = true }

    @Test
    fun startsFocusAndMetering() {
        val ctrl = focus()
        val (c, f) = completer()
        // Kind 28 with 3000 as the last value: both a reset future and a timeout future get
        // scheduled.
        go(28, ctrl, c, FocusRequest(p, p, p, 3000))
        // Worked: (0.5, 0.5) maps to (2000, 1500), and the region spans 333 on each side:
        // 1667..2333 by 1167..1833.
        assertEquals(Rect(1667, 1167, 2333, 1833), ctrl.focusRects.single().rect)
        // Only the AF and AE lists are filled. The AWB list stays empty, matching the region
        // maxima set in `control`.
        assertTrue(ctrl.aeRects.size == 1 && ctrl.awbRects.isEmpty() && ctrl.afTriggered && ctrl.resetCompleter === c)
        assertTrue(ctrl.pendingCallback in ctrl.controller.captureCallbacks.callbacks && ctrl.requestId == 1L)
        assertTrue(ctrl.resetFuture != null && ctrl.timeoutFuture != null && !f.isDone)
        // A second request cancels the first. Its completer fails, the timeout is cleared, AF goes
        // idle, and only one capture callback remains.
        go(28, ctrl, completer().first, FocusRequest(listOf(), p, listOf(), 0))
        assertEquals("Cancelled by another startFocusAndMetering()", failure(f)?.message)
        assertTrue(ctrl.timeoutFuture == null && ctrl.afIdle && ctrl.controller.captureCallbacks.callbacks.size == 1)
        val off = focus().apply { active = false }
        val (c2, f2) = completer()
        go(28, off, c2, FocusRequest(p, p, p, 0))
        val (c3, f3) = completer()
        go(28, focus(0), c3, FocusRequest(p, p, p, 0))
        // An inactive camera fails with "Camera is not active.", and zero allowed regions fails
        // with IllegalArgumentException. Neither increments the request id.
        assertTrue(failure(f2)?.message == "Camera is not active." && failure(f3) is IllegalArgumentException && off.requestId == 0L)
    }

    @Test
    fun appliesZoomOnlyWhileActive() {
        val control = control(1)
        val zoom = SessionController(Session(2f), control.state.sensor, control).apply { active = true }
        val (c, f) = completer()
        // Kind 99 takes the zoom path. Worked: 2x keeps the centre half, 2000x1500 of 4000x3000,
        // starting at (1000, 750).
        go(99, zoom, c, CaptureState(2f))
        assertTrue(zoom.sensor.crop == Rect(1000, 750, 3000, 2250) && zoom.state.value!!.value == 2f && f.get() == null)
        zoom.active = false
        val (c2, f2) = completer()
        // With the camera inactive, the request for 3x fails, and the zoom state reads 1f rather
        // than 3f or the earlier 2f.
        go(-1, zoom, c2, CaptureState(3f))
        assertTrue(zoom.state.value!!.value == 1f && failure(f2)?.message == "Camera is not active.")
    }
}
