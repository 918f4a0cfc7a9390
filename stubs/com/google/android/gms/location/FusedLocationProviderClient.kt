// Stand-in for Play services' FusedLocationProviderClient (needs Play services): its fix comes from LocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FusedLocationProviderClient(private val context: Context)
{
    /** Priority 100 (high accuracy) reads the GPS provider, any other the network provider. */
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location?>
    {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val source = TaskCompletionSource<Location?>(token)
        try
        {
            // Play services may compute a fresh fix; this stub only returns the provider's last
            // known location.
            source.trySetResult(manager.getLastKnownLocation(if (priority == 100) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER))
        }
        catch (e: SecurityException)
        {
            source.trySetException(e)
        }
        return source.task
    }
}
