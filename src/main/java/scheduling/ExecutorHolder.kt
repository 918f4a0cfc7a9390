/*
 * Supplies an Executor that posts every task to the main looper's queue, so no task runs inside
 * execute.
 */
package scheduling

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object ExecutorHolder
{
    /** Runs its tasks on the main thread. */
    fun executor(): Executor
    {
        val handler = Handler(Looper.getMainLooper())
        return Executor { handler.post(it) }
    }
}
