package f3

import android.window.SurfaceSyncGroup
import androidx.annotation.RequiresApi

@RequiresApi(34)
object SurfaceSets {
    fun newSet() = SurfaceSyncGroup("surface-view-sync")
}
