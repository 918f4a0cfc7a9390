package D

import S.SurfaceCallback

fun interface Listener {
    fun onUpdate(what: Int, info: Any?)
}

/** Callbacks registered for surface updates, and those still waiting for one. */
class SurfaceOwner {
    @JvmField val state = Registered()
    @JvmField val pending = LinkedHashSet<SurfaceCallback>()

    class Registered {
        @JvmField val listeners = ArrayList<SurfaceCallback>()
    }
}
