/*
 * Works as the same two-step state machine as ContextSuspendBlock, but is built on
 * BlockContinuation from completion alone, without its own context argument.
 */
package app.coroutine

import app.context.Continuation
import d6.BlockContinuation

class SuspendBlock(
    completion: Continuation,
    private val receiver: Continuation,
    private val block: (Continuation, Continuation) -> Any?
) : BlockContinuation(completion) {
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (label) {
            0 -> {
                label = 1
                result.getOrThrow()
                block(receiver, this)
            }
            1 -> {
                label = 2
                // A failure delivered on the second resume is rethrown here instead of being
                // returned.
                result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
    }
}
