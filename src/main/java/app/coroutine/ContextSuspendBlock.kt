/*
 * Runs a suspending block as a two-step state machine. The first resume calls block with receiver
 * and this continuation, and the second resume returns the block's result.
 */
package app.coroutine

import app.context.Continuation
import app.context.CoroutineContext
import d6.ContextBlockContinuation

class ContextSuspendBlock(
    completion: Continuation,
    context: CoroutineContext,
    private val block: (Continuation, Continuation) -> Any?,
    private val receiver: Continuation
) : ContextBlockContinuation(completion, context) {
    /**
     * Counts resumes: 0 before start, 1 while block is outstanding, 2 once finished. Any further
     * resume throws.
     */
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (label) {
            0 -> {
                label = 1
                // getOrThrow rethrows a failure passed in, before block ever runs.
                result.getOrThrow()
                block(receiver, this)
            }
            1 -> {
                label = 2
                result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
    }
}
