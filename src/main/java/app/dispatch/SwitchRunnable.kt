/*
 * Bundles three untyped arguments with an integer selector so that one Runnable class can carry
 * many unrelated deferred actions. run switches on kind, casts first, second and third to the
 * types that branch expects, and hands them to camera, audio, codec, fragment, WebView or
 * Firebase-plugin code. The casts must match the kind chosen at construction, and a mismatch only
 * shows up as a ClassCastException when run executes. Any kind not listed, such as 29 or a
 * negative value, falls through to the session-capture branch at the end.
 */
package app.dispatch

import Z.ErrorCallback
import Z.ErrorInfo
import Z.ErrorTask
import Z.FlushRequest
import Z.ListenerRegistry
import results.ResultHolder
import Z.ResultOwner
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import android.util.Rational
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.fragment.app.FragmentStateHolder
import androidx.fragment.app.SpecialEffect
import androidx.fragment.app.TransitionRecord
import androidx.lifecycle.LiveData
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.internal.concurrency.NoOpCallback
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler
import io.flutter.embedding.android.KeyEmbedderResponder
import io.flutter.embedding.android.KeyboardMap
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthUser
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.firebase.dynamiclinks.FlutterFirebaseDynamicLinksPlugin
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import H.ExecutorHandle
import H.FontProvider
import futures.SurfaceListFuture
import J3.CaptureCallback
import threading.ThreadChecker
import N.CaptureRecord
import preview.PreviewController
import camera.LiveDataHolder
import B.Request
import B.CameraError
import B.FocusRequest
import observable.ObserverHolder
import D.Listener
import D.SurfaceOwner
import logging.Logger
import I2.LoadListener
import P0.LoaderHolder
import P0.LoaderState
import P0.FontLoader
import P0.LoadCallback
import P0.AudioCallback
import S.SurfaceCallback
import S.StreamCallback
import S.Notifier
import V.AudioStreamHolder
import V.AudioStreamOwner
import V.RecordingCallback
import W.AudioRecordApi
import u.AudioStates
import u.FocusController
import u.SensorInfo
import u.Session
import u.CameraControl
import u.FocusCallback
import u.FocusTimeout
import J.CaptureState
import androidx.core.util.Preconditions
import k1.CameraController
import k1.SessionHolder
import l1.SurfaceHelper
import d1.GraphContext
import g5.DataNode
import T4.ItemSource
import com.google.common.collect.ImmutableList
import r2.SurfaceTracker
import f3.SurfaceSets
import g1.Bookkeeper
import m1.Flags
import b4.ConfigSource

/**
 * Runs one of several small tasks, chosen by [kind], on the three objects it was given.
 */
class SwitchRunnable(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int,
) : Runnable {

    /**
     * This secondary constructor fixes kind to 11, so run wraps message and error in an ErrorInfo
     * for callback. The Int argument is not stored.
     */
    constructor(callback: ErrorCallback, unused: Int, message: String?, error: Throwable?) :
        this(callback, message, error, 11)

    /**
     * A field position holds different types from branch to branch, so a constructor call and its
     * kind must be paired with the casts of the matching branch.
     */
    override fun run() {
        when (kind) {
            // Passes the holder's code and payload to the listener, with an optional Failure that
            // may be null.
            0 -> {
                val h = first as ResponseHolder
                (second as ResponseListener).onResponse(h.code, h.payload, third as Failure?)
            }
            // The future is not completed here. A DispatchTask of kind 15 carrying the future and
            // completer is posted to the given executor, so that work runs on the executor's
            // thread.
            1 -> {
                val executor = first as ExecutorHandle
                val future = second as SurfaceListFuture
                val completer = third as CallbackToFutureAdapter.Completer<*>
                executor.execute(DispatchTask(15, future, completer))
            }
            // Swaps the LiveData observer. The previous observer, if any, is removed before the
            // new one is registered with observeForever, so the two are never attached together.
            // An observer added this way stays until it is removed explicitly.
            2 -> {
                val liveData = (first as LiveDataHolder).liveData as LiveData<*>
                val prev = second as ObserverHolder?
                if (prev != null) liveData.removeObserver(prev)
                liveData.observeForever(third as ObserverHolder)
            }
            // Picks one of two Runnables by the controller's active flag: second runs when it is
            // active, third otherwise.
            3 -> {
                val controller = first as PreviewController
                if (controller.active) (second as Runnable).run() else (third as Runnable).run()
            }
            4 -> {
                val request = second as Request
                val completer = third as CallbackToFutureAdapter.Completer<*>
                val controller = first as PreviewController
                try {
                    // A RuntimeException from detach goes to setException instead of escaping run.
                    controller.camera.detach(request)
                    // Completes with null only when detach returned normally.
                    completer.set(null)
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
            }
            // Forwards the record and an optional map entry to the capture callback.
            5 -> {
                (first as CaptureCallback).onEntry(second as CaptureRecord, third as Map.Entry<*, *>?)
            }
            6 -> {
                // Delegates link building to the plugin's static helper, together with the
                // completion source it should finish.
                val plugin = first as FlutterFirebaseDynamicLinksPlugin
                val data = second as Map<String, Any?>?
                val completer = third as TaskCompletionSource<*>
                FlutterFirebaseDynamicLinksPlugin.buildLink(plugin, data, completer)
            }
            7 -> {
                // Loads the emoji font on the given worker pool and routes any failure, including
                // a missing font provider, to the listener.
                val emoji = first as LoaderHolder
                val listener = second as LoadListener
                val worker = third as ThreadPoolExecutor
                try {
                    // A null from FontProvider.find becomes a RuntimeException, which the catch
                    // below turns into listener.onFailure.
                    val inited = FontProvider.find(emoji.context) ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val data = inited.loader as LoaderState
                    // The executor is stored under the loader state's lock, so code taking the
                    // same lock sees the worker.
                    synchronized(data.lock) { data.executor = worker }
                    (inited.loader as FontLoader).load(LoadCallback(listener, worker))
                } catch (e: Throwable) {
                    // On failure the listener is told first, and then the worker pool is shut
                    // down.
                    listener.onFailure(e)
                    worker.shutdown()
                }
            }
            8 -> {
                // Cancels a surface update. Off the main thread, checkState throws
                // IllegalStateException before anything changes. The AtomicBoolean is set first,
                // and then the callback is removed from both the listener set and the pending
                // collection.
                Preconditions.checkState(ThreadChecker.isOnMainThread(), "Surface update cancellation should only occur on main thread.")
                (first as AtomicBoolean).set(true)
                val callback = third as SurfaceCallback
                val mgr = second as SurfaceOwner
                mgr.state.listeners.remove(callback)
                mgr.pending.remove(callback)
            }
            9 -> {
                val stream = first as AudioStreamHolder
                // The callback and executor are stored only while stateOf reports 0. States 1 and
                // 2 throw an AssertionError, and any other value leaves the stream unchanged.
                when (AudioStates.stateOf(stream.state)) {
                    0 -> {
                        stream.executor = second as ExecutorHandle
                        stream.callback = third as AudioCallback
                    }
                    1, 2 -> throw AssertionError("The audio recording callback must be registered before the audio source is started.")
                }
            }
            10 -> {
                val manager = (first as AudioStreamOwner).stream
                val callback = second as StreamCallback
                val executor = third as ExecutorHandle
                // If the stream has already started, checkState throws IllegalStateException and
                // nothing is changed.
                Preconditions.checkState(!manager.started.get(), "AudioStream can not be started when setCallback.")
                manager.prepare()
                manager.callback = callback
                manager.executor = executor
                // AudioRecord callback registration runs only on API 29 or later. Below that, only
                // the callback and executor fields are updated.
                if (Build.VERSION.SDK_INT >= 29) {
                    val old = manager.recordingCallback
                    val record = manager.audioRecord
                    // An existing RecordingCallback is unregistered and then registered again with
                    // the new executor. A new one is created only when none exists yet.
                    if (old != null) AudioRecordApi.unregisterCallback(record, old)
                    if (manager.recordingCallback == null) manager.recordingCallback = RecordingCallback(manager)
                    AudioRecordApi.registerCallback(record, executor, manager.recordingCallback)
                }
            }
            11 -> {
                (first as ErrorCallback).onError(ErrorInfo((second as String?), (third as Throwable?)))
            }
            12 -> {
                // Unless the state is 8, the codec is first either flushed or stopped. readyCall
                // runs next, and the state read after it decides the cleanup.
                val readyCall = third as Runnable
                val ctx = first as ResultHolder
                val pending = second as ArrayList<*>?
                if (ctx.state != 8) {
                    // pending is dereferenced whenever the state is not 8. A non-empty list only
                    // logs a warning and does not stop the shutdown.
                    if (!(pending!!.isEmpty())) {
                        Logger.warn(ctx.tag, "encoded data and input buffers are returned")
                    }
                    // Example: if ctx.pending is a FlushRequest and flushing is false, the codec
                    // is flushed and flushed becomes true. Any other combination stops it instead.
                    val doFlush = ctx.pending is FlushRequest && !ctx.flushing
                    val engine = ctx.codec!!
                    if (doFlush) {
                        engine.flush()
                        ctx.flushed = true
                    } else {
                        engine.stop()
                    }
                }
                readyCall.run()
                // The state is read after readyCall runs, so any change readyCall makes decides
                // the branch below.
                val state = ctx.state
                // State 7 finishes. Any other state stops the codec unless it was flushed and
                // moves to state 1. States 5 and 6 also release the codec, and 6 releases the
                // buffers as well.
                if (state == 7) {
                    ctx.finish()
                } else {
                    if (!ctx.flushed) ctx.stopCodec()
                    ctx.setState(1)
                    if (state == 5 || state == 6) {
                        ctx.releaseCodec()
                        if (state == 6) ctx.releaseBuffers()
                    }
                }
            }
            13 -> {
                val registry = first as ListenerRegistry
                val target = second as Listener
                val cb = third as Executor
                // Stores the executor under the listener key, replacing any earlier entry for that
                // key. It then posts a Notifier of kind 12 with the registry's current info on
                // that executor.
                registry.listeners[target] = cb
                cb.execute(Notifier(12, target, registry.info))
            }
            14 -> {
                val holder = first as ResultOwner
                val cb = second as Executor
                val onReady = third as ErrorCallback?
                val ctx = holder.result!!
                if (ctx.state != 8) {
                    try {
                        cb.execute(ErrorTask(onReady!!, 1))
                    } catch (oops: RejectedExecutionException) {
                        Logger.error(ctx.tag, "Unable to post to the supplied executor.", oops)
                    }
                }
            }
            15 -> {
                val host = first as ViewGroup
                val child = second as View?
                val entry = third as SpecialEffect
                // Ends the view transition on the host and then marks the effect complete on its
                // operation. child may be null.
                host.endViewTransition(child)
                entry.info.operation.completeEffect(entry)
            }
            16 -> {
                val newInfo = third as TransitionRecord
                // Both holders must hold a fragment. A pop record reads the enter transition
                // callback of the second fragment, and any other record reads that of the first.
                val inFragment = (first as FragmentStateHolder).fragment!!
                val outFragment = (second as FragmentStateHolder).fragment!!
                if (newInfo.isPop) outFragment.getEnterTransitionCallback() else inFragment.getEnterTransitionCallback()
            }
            17 -> {
                // Forwards the source, an optional key and the container to the static listener
                // call.
                ConfigGetParameterHandler.callListener(first as ConfigSource, second as String?, third as ConfigContainer)
            }
            18 -> {
                val responder = first as KeyEmbedderResponder
                val pair = second as KeyboardMap.KeyPair
                val event = third as KeyEvent
                // Synthesizes the key pair's event through the responder's static helper.
                KeyEmbedderResponder.synthesizeKey(responder, pair, event)
            }
            19 -> {
                // The Boolean passed third may be null.
                FlutterFirebaseAuthUser.getIdToken(
                    first as GeneratedAndroidFirebaseAuth.AuthPigeonFirebaseApp,
                    second as GeneratedAndroidFirebaseAuth.Result<*>,
                    third as Boolean?,
                )
            }
            20 -> {
                val completer = third as TaskCompletionSource<*>
                // Kinds 20 to 23 pass a plugin, an app or argument map, and a TaskCompletionSource
                // to a static plugin method.
                FlutterFirebaseCorePlugin.getAppInfo(first as FlutterFirebaseCorePlugin, second as FirebaseApp, completer)
            }
            21 -> {
                // Unlike the neighbouring kinds, the completion source comes second here and the
                // app third.
                FlutterFirebaseCrashlyticsPlugin.deleteUnsentReports(
                    first as FlutterFirebaseCrashlyticsPlugin,
                    second as TaskCompletionSource<Void?>,
                    third as FirebaseApp,
                )
            }
            22 -> {
                val plugin = first as FirebaseRemoteConfigPlugin
                val app = second as FirebaseApp?
                val pending = third as TaskCompletionSource<*>
                FirebaseRemoteConfigPlugin.getParameters(plugin, app, pending)
            }
            23 -> {
                val completer = third as TaskCompletionSource<*>
                FlutterFirebaseMessagingPlugin.subscribeToTopic(first as FlutterFirebaseMessagingPlugin, second as Map<String, Any?>?, completer)
            }
            24 -> {
                // Kinds 24 and 25 forward a WebView request to the compat and the platform client
                // implementation respectively.
                WebViewClientProxyApi.WebViewClientCompatImpl.handOnRequest(
                    first as WebViewClientProxyApi.WebViewClientCompatImpl,
                    second as WebView,
                    third as WebResourceRequest,
                )
            }
            25 -> {
                WebViewClientProxyApi.WebViewClientImpl.handOnRequest(
                    first as WebViewClientProxyApi.WebViewClientImpl,
                    second as WebView,
                    third as WebResourceRequest,
                )
            }
            26 -> {
                // Refreshes the session node from an item source. The items are copied into an
                // ImmutableList, and when the list is non-empty its first element becomes
                // firstItem and third becomes lastItem.
                val holder = first as SessionHolder
                val items = (second as ItemSource).items()
                val manager = holder.dispatcher
                val graph = manager.graph!!
                val ctx = manager.node!!
                ctx.items = ImmutableList.copyOf(items)
                // On an empty list, firstItem and lastItem keep their earlier values, and
                // DataNode.create below sees those.
                if (!items.isEmpty()) {
                    val head = items[0] as Item
                    ctx.firstItem = head
                    val tail = third as Item
                    ctx.lastItem = tail
                }
                // The result DataNode is created only while it is null. Later calls reuse it and
                // only pass the new snapshot to update.
                if (ctx.result == null) {
                    ctx.result = DataNode.create(graph, ctx.items as ImmutableList<*>, ctx.firstItem as Item?, ctx.context as GraphContext?)
                }
                ctx.update((graph as CameraController).snapshot())
            }
            27 -> {
                val tracker = first as SurfaceTracker
                val control = (second as SurfaceView).rootSurfaceControl
                // Nothing happens when the SurfaceView has no root surface control. Otherwise a
                // new surface set tracks the control, third runs, and the default flags are
                // applied only after it.
                if (control != null) {
                    tracker.surfaces = SurfaceSets.newSet()
                    Bookkeeper.track(tracker.surfaces!!.add(control, NoOpCallback(2)))
                    (third as Runnable).run()
                    SurfaceHelper.applyFlags(control, Flags.defaults())
                }
            }
            28 -> {
                // Starts focus and metering. An inactive controller fails the completer with
                // CameraError at once. Otherwise the AF, AE and AWB points are turned into
                // regions, capped by the camera's maximum region counts, where a missing count
                // becomes 0.
                val ctrl = first as FocusController
                val completer = second as CallbackToFutureAdapter.Completer<*>
                val req = third as FocusRequest
                if (!ctrl.active) {
                    completer.setException(CameraError("Camera is not active.", 0))
                } else {
                    val sensor = ctrl.controller.state.sensor as SensorInfo
                    val size = sensor.activeRect()
                    // Without a stored ratio, the active rect's size is used. Example: 4000 by
                    // 3000 gives Rational(4000, 3000).
                    val ratio = ctrl.ratio ?: sensor.activeRect().let { Rational(it.width(), it.height()) }
                    val afPoints = req.af as List<*>
                    val afMax = ctrl.controller.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) as Int?
                    val afRegions = ctrl.buildRegions(afPoints, afMax ?: 0, ratio, size, 1)
                    val solvers = ctrl.buildRegions(req.ae as List<*>, (ctrl.controller.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) as Int?) ?: 0, ratio, size, 2)
                    val whiteBalance = ctrl.buildRegions(req.awb as List<*>, (ctrl.controller.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB) as Int?) ?: 0, ratio, size, 4)
                    // If no region of any kind is left, the request fails with
                    // IllegalArgumentException before any controller state is touched.
                    if (afRegions.isEmpty() && solvers.isEmpty() && whiteBalance.isEmpty()) {
                        completer.setException(IllegalArgumentException("None of the specified AF/AE/AWB MeteringPoints is supported on this camera."))
                    } else {
                        // The previous capture callback is removed, and a reset completer that is
                        // still waiting is failed with the cancellation message.
                        val pending = ctrl.pendingCallback

                        (ctrl.controller.captureCallbacks.callbacks as HashSet<Any?>).remove(pending)
                        val wait = ctrl.resetCompleter
                        if (wait != null) {
                            wait.setException(CameraError("Cancelled by another startFocusAndMetering()", 0))
                            ctrl.resetCompleter = null
                        }
                        (ctrl.controller.captureCallbacks.callbacks as HashSet<Any?>).remove(null)
                        // Timeout and reset futures left from an earlier request are cancelled
                        // with interruption and cleared.
                        val tail = ctrl.timeoutFuture
                        if (tail != null) {
                            tail.cancel(true)
                            ctrl.timeoutFuture = null
                        }
                        // The new completer takes the place of the one just failed.
                        ctrl.resetCompleter = completer
                        val agg = FocusController.EMPTY_RECTS
                        // toArray with EMPTY_RECTS as the template turns each region list into an
                        // array for the controller fields.
                        val focusOut = afRegions.toArray(agg)
                        val autoOut = solvers.toArray(agg)
                        val awbOut = whiteBalance.toArray(agg)
                        val pending2 = ctrl.pendingCallback

                        (ctrl.controller.captureCallbacks.callbacks as HashSet<Any?>).remove(pending2)
                        val tail2 = ctrl.timeoutFuture
                        if (tail2 != null) {
                            tail2.cancel(true)
                            ctrl.timeoutFuture = null
                        }
                        val wait2 = ctrl.resetFuture
                        if (wait2 != null) {
                            wait2.cancel(true)
                            ctrl.resetFuture = null
                        }
                        ctrl.focusRects = focusOut
                        ctrl.aeRects = autoOut
                        ctrl.awbRects = awbOut
                        // AF is triggered only when at least one AF region exists. Otherwise
                        // afIdle is set. Either way, the controller timestamp taken here goes to
                        // FocusCallback.
                        val focusTimestamp = if (focusOut.size > 0) {
                            ctrl.afTriggered = true
                            ctrl.afIdle = false
                            ctrl.controller.timestamp().also { ctrl.triggerAf(true) }
                        } else {
                            ctrl.afTriggered = false
                            ctrl.afIdle = true
                            ctrl.controller.timestamp()
                        }
                        ctrl.focusState = 0
                        // A readMode of 1 is passed to FocusCallback as the one-shot flag.
                        val isOneShot = ctrl.controller.readMode() == 1
                        val handler = FocusCallback(ctrl, isOneShot, focusTimestamp)
                        ctrl.pendingCallback = handler

                        ctrl.controller.addCaptureCallback(handler)
                        // Every request takes the next generation number, for example 4 becomes 5,
                        // and both FocusTimeout tasks carry that number.
                        val generation = ctrl.requestId + 1L
                        ctrl.requestId = generation
                        val task = FocusTimeout(ctrl, generation, 0)
                        val schedulerRef = ctrl.scheduler
                        // The 5000 ms reset timer is scheduled for every request that gets this
                        // far. A second timer is added only when req.timeout is positive: 3000
                        // schedules it at 3000 ms, while 0 skips it.
                        ctrl.resetFuture = schedulerRef.schedule(task, 5000L, TimeUnit.MILLISECONDS)
                        val interval = req.timeout
                        if (interval > 0L) {
                            ctrl.timeoutFuture = schedulerRef.schedule(FocusTimeout(ctrl, generation, 1), interval, TimeUnit.MILLISECONDS)
                        }
                    }
                }
            }
            else -> {
                // Reached for kind 29 and above and for negative kinds. When the session is
                // active, the capture state is applied and passed to the sensor with the
                // completer, and then the control's timestamp is read. Otherwise a fresh snapshot
                // is applied and the completer fails with CameraError.
                val session = first as SessionController
                val completer = second as CallbackToFutureAdapter.Completer<*>
                val requestObject = third as CaptureState
                if (session.active) {
                    session.applyState(requestObject)
                    (session.sensor as SensorInfo).applyCapture(requestObject.value, completer)
                    (session.control as CameraControl).timestamp()
                } else {
                    val inner = session.session as Session
                    // refresh and CaptureState.of run under the session's lock, so other code
                    // holding that lock cannot change the session between the two calls.
                    val snapshot = synchronized(inner) {
                        inner.refresh()
                        CaptureState.of(inner)
                    }
                    session.applyState(snapshot)
                    completer.setException(CameraError("Camera is not active.", 0))
                }
            }
        }
    }
}
