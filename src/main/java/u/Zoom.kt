/*
 * Camera state shared by focus and zoom. CameraControl owns the characteristics, a SensorInfo
 * reached through state, the set of FocusCallbacks and an update counter. SensorInfo turns a zoom
 * ratio into a centred crop of the active array and then completes the caller's future. Session
 * keeps the ratio itself.
 */
package u

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import androidx.concurrent.futures.CallbackToFutureAdapter

/** The zoom ratio that a session runs at. */
class Session(@JvmField var value: Float) {
    // Back to no zoom.
    fun refresh() {
        value = 1f
    }
}

/** The sensor's active array, and the crop of it that the zoom ratio leaves ([crop]). */
class SensorInfo(private val characteristics: CameraCharacteristics) {
    @JvmField var crop: Rect? = null

    /**
     * Throws NullPointerException when the characteristics give no active array size.
     */
    fun activeRect(): Rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!

    // The crop keeps the array's centre, 1/ratio of its size.
    fun applyCapture(ratio: Float, completer: CallbackToFutureAdapter.Completer<*>) {
        val a = activeRect()
        // A 4000x3000 array at (0, 0) and ratio 2 gives 2000x1500, so the crop is (1000, 750,
        // 3000, 2250). The halves round down, so an odd width or height loses one pixel.
        val w = (a.width() / ratio).toInt()
        val h = (a.height() / ratio).toInt()
        crop = Rect(a.centerX() - w / 2, a.centerY() - h / 2, a.centerX() + w / 2, a.centerY() + h / 2)
        // The future completes with null only after crop has been set.
        completer.set(null)
    }
}

/** A camera's controls as focus and zoom use them: its characteristics, sensor and capture callbacks. */
class CameraControl(@JvmField val characteristics: CameraCharacteristics) {
    @JvmField val state = State(SensorInfo(characteristics))
    @JvmField val captureCallbacks = Callbacks()
    /**
     * timestamp increments before it returns, so ids start at 1 and rise by one with each call.
     */
    private var updates = 0L

    class State(@JvmField val sensor: SensorInfo)

    class Callbacks {
        @JvmField val callbacks = HashSet<FocusCallback>()
    }

    // Sends the current settings to the session as a new update, and returns that update's id.
    fun timestamp() = ++updates

    // Auto focus when the camera offers it, else off.
    fun readMode(): Int {
        // A camera that reports no AF modes is treated as having none, which gives off.
        val modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: intArrayOf()
        return if (CameraCharacteristics.CONTROL_AF_MODE_AUTO in modes) CameraCharacteristics.CONTROL_AF_MODE_AUTO else CameraCharacteristics.CONTROL_AF_MODE_OFF
    }

    fun addCaptureCallback(callback: FocusCallback) {
        // Kept in a set, so adding the same callback twice keeps only one.
        captureCallbacks.callbacks.add(callback)
    }
}
