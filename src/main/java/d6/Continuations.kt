package d6

import app.context.Continuation
import app.context.CoroutineContext
import app.context.EmptyContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * A suspend block's continuation: each resume runs one step of invokeSuspend, and the step's
 * value or failure goes on to completion, unless the step returned COROUTINE_SUSPENDED, in which
 * case a later resumeWith carries on.
 */
abstract class BlockContinuation(private val completion: Continuation) : Continuation {
    override val context: CoroutineContext
        get() = EmptyContext

    protected abstract fun invokeSuspend(result: Result<Any?>): Any?

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(result)
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure<Any?>(e)
        }
        completion.resumeWith(outcome)
    }
}

/**
 * The same, running in the context it is given.
 */
abstract class ContextBlockContinuation(completion: Continuation, override val context: CoroutineContext) : BlockContinuation(completion)
