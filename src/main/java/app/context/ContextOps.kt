/*
 * Packs both fold operations used by the context classes into one Function2 object, and variant
 * picks the behaviour. Variant 0 builds display text, and any other value merges an element into a
 * context. CombinedContext passes these shared instances to fold for toString and plus.
 */
package app.context

import kotlin.jvm.internal.Lambda

internal class ContextOps(arity: Int, val variant: Int) : Lambda<Any>(arity), Function2<Any, Element, Any> {
    companion object {
        // Joins the elements' texts, separated by ", "
        @JvmField
        val JOIN_ELEMENTS = ContextOps(2, 0)

        // Adds an element to a context, keeping the interceptor at the head
        @JvmField
        val COMBINE = ContextOps(2, 1)
    }

    override fun invoke(p1: Any, p2: Element): Any {
        when (variant) {
            0 -> {
                val joined = p1 as String

                // The first element is written without a separator, so folding A and then B from
                // "" gives "A, B".
                return if (joined.isEmpty()) p2.toString()
                else "$joined, $p2"
            }
            else -> {
                // Removing the element's key first lets a later element replace an earlier one
                // with the same key.
                val removed = (p1 as CoroutineContext).minusKey(p2.key)
                if (removed === EmptyContext) return p2

                val interceptor = removed.get(ContinuationInterceptor)
                if (interceptor == null) return CombinedContext(p2, removed)
                // The interceptor is lifted out and rewrapped as the outermost element, where get
                // reaches it first.
                val rest = removed.minusKey(ContinuationInterceptor)
                return if (rest === EmptyContext) CombinedContext(interceptor, p2)
                else CombinedContext(interceptor, CombinedContext(p2, rest))
            }
        }

    }
}
