package S

import D.Listener

interface SurfaceCallback

fun interface StreamCallback {
    fun onSilenced(silenced: Boolean)
}

/** Tells [listener] of update [what] with [info]. */
class Notifier(private val what: Int, private val listener: Listener, private val info: Any?) : Runnable {
    override fun run() = listener.onUpdate(what, info)
}
