package observable

import android.util.Log
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

fun interface ResultConsumer
{
    fun accept(value: Any?)
}

/** A future whose [result] is read once it is done. */
class ResultFuture(private val future: Future<*>)
{
    val result: Any?
        get() = future.get()
}

class ResultFutureHolder(val future: ResultFuture)

/** A surface counted from its creation until its [terminationFuture] completes (operation 14). */
class DeferrableSurfaceHolder(val terminationFuture: Future<*>)
{
    val lock = Any()

    var closed = false

    var useCount = 0

    init
    {
        logSurfaceCount(activeCount.incrementAndGet(), totalCount.incrementAndGet(), "Surface created")
    }

    fun logSurfaceCount(active: Int, total: Int, message: String)
    {
        Log.d("DeferrableSurface", "$message[total_surfaces=$total, used_surfaces=$active]($this)")
    }

    companion object
    {
        val activeCount = AtomicInteger()

        val totalCount = AtomicInteger()
    }
}
