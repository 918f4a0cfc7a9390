package app.dispatch

import J.CaptureState
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import u.CameraControl
import u.SensorInfo
import u.Session

/** A response as it arrived: its status code and body. */
class ResponseHolder(@JvmField val code: Int, @JvmField val payload: String?)

fun interface ResponseListener {
    fun onResponse(code: Int, payload: String?, failure: Failure?)
}

/** Why a request got no usable response. */
class Failure(message: String?, cause: Throwable? = null) : Exception(message, cause)

/** One entry of a session's queue, known by its uid. */
class Item(@JvmField val uid: Any)

/**
 * A session's zoom: applied through [sensor] and [control] while active; [state] is what observers
 * see of it.
 */
class SessionController(@JvmField val session: Session, @JvmField val sensor: SensorInfo, @JvmField val control: CameraControl) {
    @JvmField var active = false
    @JvmField val state = MutableLiveData<CaptureState>()

    // Observers hear on the main thread, so other threads post.
    fun applyState(s: CaptureState) {
        if (Looper.myLooper() == Looper.getMainLooper()) state.value = s else state.postValue(s)
    }
}
