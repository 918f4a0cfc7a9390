/*
 * Observer wrapper that does not call the delegate itself: each changed value goes into a
 * DispatchTask on the executor, so clearing active stops deliveries from tasks that run
 * afterwards.
 */
package observable

import androidx.lifecycle.Observer
import app.dispatch.DispatchTask
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Forwards each new value to [delegate] on [executor] (operation 18), while still active. */
class ObserverHolder(val executor: Executor, val delegate: Observer<Any?>) : Observer<Any?>
{
    val active = AtomicBoolean(true)

    override fun onChanged(value: Any?)
    {
        executor.execute(DispatchTask(18, this, value))
    }
}
