package l1

import android.view.AttachedSurfaceControl
import android.view.SurfaceControl

object SurfaceHelper {
    fun applyFlags(control: AttachedSurfaceControl, t: SurfaceControl.Transaction) = control.applyTransactionOnDraw(t)
}
