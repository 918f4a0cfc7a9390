package app.dispatch

import android.location.Location
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import location.LocationRequestTask

/** Hands a finished location request's fix, or null when it failed, to the location task. */
class DispatchCompleteListener(val locationTask: LocationRequestTask, val kind: Int) : OnCompleteListener<Location?>
{
    override fun onComplete(task: Task<Location?>)
    {
        locationTask.invoke(if (task.isSuccessful) task.result else null)
    }
}

/** The key of the media item that events are reported for. */
class EventKey(val id: Any?)
