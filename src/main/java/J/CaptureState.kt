package J

import u.Session

/** A session's zoom ratio, fixed at the time it was taken. */
class CaptureState(@JvmField val value: Float) {
    companion object {
        fun of(session: Session) = CaptureState(session.value)
    }
}
