/*
 * Small task types: an executor wrapper, success and failure callbacks, and a Runnable that
 * finishes a ResultHolder for kind 0 and does nothing for any other kind.
 */
package tasks

import results.ResultHolder
import java.util.concurrent.Executor

class ExecutorTask(val executor: Executor)

interface FutureCallbackHolder
{
    fun onSuccess(value: Any?)

    fun onFailure(error: Throwable)
}

/** Kind 0 finishes the holder: codec and buffers released. */
class ResultRunnable(val holder: ResultHolder, val kind: Int) : Runnable
{
    override fun run()
    {
        if (kind == 0)
            holder.finish()
    }
}
