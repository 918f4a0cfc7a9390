/*
 * Settings for a capture: the activity, a requested and a default colour matrix, the location
 * switch and a fused location client. Each settings object also creates its own
 * CancellationTokenSource.
 */
package settings

import android.app.Activity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.CancellationTokenSource

class LocationSettings(val enabled: Boolean)

/** A picture's settings: its colour matrix (20 values) and whether a location fix is added. */
class CameraSettings(val activity: Activity?, val colorMatrix: List<Number>?, val defaultColorMatrix: List<Number>?, val locationSettings: LocationSettings, val fusedLocationClient: FusedLocationProviderClient)
{
    val cancellationTokenSource = CancellationTokenSource()
}
