package continuations

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** The state of a continuation that has not been resumed yet. */
object PendingState

/** Resumes [delegate] once; later results are dropped. */
class CancellableContinuation<T>(private val delegate: Continuation<T>) : Continuation<T>
{
    @Volatile
    @JvmField
    var state: Any? = PendingState

    override val context: CoroutineContext
        get() = delegate.context

    override fun resumeWith(result: Result<T>)
    {
        if (stateUpdater.compareAndSet(this, PendingState, result))
            delegate.resumeWith(result)
    }

    companion object
    {
        val stateUpdater: AtomicReferenceFieldUpdater<CancellableContinuation<*>, Any> =
            AtomicReferenceFieldUpdater.newUpdater(CancellableContinuation::class.java, Any::class.java, "state")
    }
}
