package B

import android.graphics.PointF

/** A request that a camera serves until it is detached. */
class Request

class CameraError(message: String, @JvmField val code: Int) : Exception(message)

/**
 * Points (0..1 across the preview) to focus on and meter exposure and white balance at, and the
 * time after which the request ends (none when not positive).
 */
class FocusRequest(@JvmField val af: List<PointF>, @JvmField val ae: List<PointF>, @JvmField val awb: List<PointF>, @JvmField val timeout: Long)
