package m1

import android.view.SurfaceControl

object Flags {
    // An empty transaction: applied on the next draw, it just marks that frame.
    fun defaults() = SurfaceControl.Transaction()
}
