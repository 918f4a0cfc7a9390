/*
 * A mutable slot holding at most one SurfaceSyncGroup, null when there is none.
 */
package r2

import android.window.SurfaceSyncGroup

/** The sync group that holds a surface view's root back until it has drawn. */
class SurfaceTracker {
    @JvmField var surfaces: SurfaceSyncGroup? = null
}
