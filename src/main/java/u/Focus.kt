/*
 * Focus and metering state and the two ways a focus request ends. FocusController holds the
 * metering regions, the AF trigger to send and the completer of the running request, and
 * buildRegions turns normalised points into sensor rectangles. A FocusCallback watches results
 * from a given update on and completes the request with whether focus locked. A FocusTimeout
 * tagged with a requestId ends the request if nothing else has done so. Each clears resetCompleter
 * after completing it, so whichever comes second finds nothing to set.
 */
package u

import B.CameraError
import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.util.Rational
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture

/** Focus and metering of one camera: the regions in use and the request under way. */
class FocusController(@JvmField val controller: CameraControl, @JvmField val scheduler: ScheduledExecutorService) {
    @JvmField var active = false
    @JvmField var ratio: Rational? = null
    @JvmField var pendingCallback: FocusCallback? = null
    @JvmField var resetCompleter: Completer<*>? = null
    @JvmField var timeoutFuture: ScheduledFuture<*>? = null
    @JvmField var resetFuture: ScheduledFuture<*>? = null
    @JvmField var focusRects = EMPTY_RECTS
    @JvmField var aeRects = EMPTY_RECTS
    @JvmField var awbRects = EMPTY_RECTS
    @JvmField var afTriggered = false
    @JvmField var afIdle = true
    @JvmField var focusState = 0
    /**
     * The generation of the current focus request; a FocusTimeout made for an older value does
     * nothing.
     */
    @JvmField var requestId = 0L
    /**
     * Starts idle. triggerAf replaces it with START or CANCEL.
     */
    @JvmField var afTrigger = CaptureRequest.CONTROL_AF_TRIGGER_IDLE

    /**
     * A square a sixth of the preview's width around each point, at most [max] of them; the preview
     * has [ratio] and sits centred in [size]. [mode] names the kind (1 AF, 2 AE, 4 AWB).
     */
    fun buildRegions(points: List<*>, max: Int, ratio: Rational, size: Rect, mode: Int): ArrayList<MeteringRectangle> {
        val out = ArrayList<MeteringRectangle>()
        // Width of the preview inside size: the full width when the preview is that wide, else as
        // wide as the full height allows. For example, with size 4000x3000 and ratio 16/9,
        // min(4000, 5333) gives w 4000 and h 2250.
        val w = minOf(size.width().toFloat(), size.height() * ratio.toFloat())
        val h = w / ratio.toFloat()
        // Points beyond max are dropped. Each point must be a PointF, or the cast throws
        // ClassCastException.
        for (p in points.take(max)) {
            p as PointF
            // Points run from 0 to 1 across the preview, with 0.5 at the centre. In the example
            // above, x 0.75 gives 2000 + 0.25 * 4000 = 3000.
            val x = (size.centerX() + (p.x - 0.5f) * w).toInt()
            val y = (size.centerY() + (p.y - 0.5f) * h).toInt()
            // The half-side is w/12, so the square is about w/6 wide. With w 4000 the half-side is
            // 333, which makes a 666-pixel square around x 3000.
            val r = Rect(x - (w / 12).toInt(), y - (w / 12).toInt(), x + (w / 12).toInt(), y + (w / 12).toInt())
            // intersect clips r to size in place and returns false when they do not overlap. A
            // point off the sensor therefore adds nothing, and a point near an edge gets a smaller
            // rectangle.
            if (r.intersect(size)) out.add(MeteringRectangle(r, MeteringRectangle.METERING_WEIGHT_MAX))
        }
        return out
    }

    // Starts or cancels an AF scan with the next session update.
    fun triggerAf(start: Boolean) {
        afTrigger = if (start) CaptureRequest.CONTROL_AF_TRIGGER_START else CaptureRequest.CONTROL_AF_TRIGGER_CANCEL
        controller.timestamp()
    }

    companion object {
        /**
         * One shared empty array. All three region fields start at it and go back to it when
         * cleared.
         */
        @JvmField val EMPTY_RECTS = arrayOf<MeteringRectangle>()
    }
}

/** Watches capture results for the end of the focus scan that update [since] started. */
class FocusCallback(private val ctrl: FocusController, private val oneShot: Boolean, private val since: Long) {
    // True once done: the request is completed with whether focus locked. Without one-shot AF the
    // first result of the update is enough.
    fun onResult(update: Long, afState: Int?): Boolean {
        // Only FOCUSED_LOCKED counts as locked. NOT_FOCUSED_LOCKED also ends a one-shot scan, but
        // as not locked.
        val locked = afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
        // Results from updates before since are ignored. A null afState keeps a one-shot wait
        // going, but it ends a plain wait as not locked.
        if (update < since || oneShot && !locked && afState != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) return false
        // 1 means locked; 2 means the scan finished any other way.
        ctrl.focusState = if (locked) 1 else 2
        @Suppress("UNCHECKED_CAST")
        (ctrl.resetCompleter as Completer<Any?>?)?.set(locked)
        // Cleared so that a FocusTimeout running later finds no completer to set.
        ctrl.resetCompleter = null
        return true
    }
}

/**
 * Ends focus request [generation] if it is still the current one: [kind] 0 gives up waiting for
 * focus (not focused), 1 is the caller's timeout and cancels metering.
 */
class FocusTimeout(private val ctrl: FocusController, private val generation: Long, private val kind: Int) : Runnable {
    override fun run() {
        // A newer request has begun since this timeout was made, so it must leave that request's
        // state alone.
        if (ctrl.requestId != generation) return
        @Suppress("UNCHECKED_CAST")
        val completer = ctrl.resetCompleter as Completer<Any?>?
        ctrl.resetCompleter = null
        // Kind 0 only settles the future with false. Any other kind also clears every region and
        // cancels the AF scan before failing the future.
        if (kind == 0) {
            completer?.set(false)
        } else {
            ctrl.focusRects = FocusController.EMPTY_RECTS
            ctrl.aeRects = FocusController.EMPTY_RECTS
            ctrl.awbRects = FocusController.EMPTY_RECTS
            // The cancel goes through triggerAf, which also advances the controller's update
            // count.
            ctrl.triggerAf(false)
            completer?.setException(CameraError("Cancelled by cancelFocusAndMetering()", 0))
        }
    }
}
