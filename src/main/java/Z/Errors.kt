package Z

import D.Listener
import java.util.concurrent.Executor
import results.ResultHolder

fun interface ErrorCallback {
    fun onError(info: ErrorInfo)
}

/** An error's message and cause, as a callback is told them. */
class ErrorInfo(@JvmField val message: String?, @JvmField val cause: Throwable?)

/** Tells [callback] of the error with [code]. */
class ErrorTask(private val callback: ErrorCallback, private val code: Int) : Runnable {
    override fun run() = callback.onError(ErrorInfo("Error $code", null))
}

/** An encoder's pending request to flush instead of stop. */
class FlushRequest

/** Listeners with the executor each is told on, and the [info] they are told. */
class ListenerRegistry(@JvmField var info: Any?) {
    @JvmField val listeners = HashMap<Listener, Executor>()
}

class ResultOwner(@JvmField val result: ResultHolder?)
