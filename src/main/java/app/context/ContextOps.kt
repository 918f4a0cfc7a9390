package app.context

import kotlin.jvm.internal.Lambda

/**
 * variant picks the behaviour: 0 joins element texts for toString, anything else merges one
 * element into a context for plus.
 */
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
        val str = p1
        when (variant) {
            0 -> {
                val str3 = str as String
                val element2 = p2

                // An empty accumulator means this is the first element, so no leading separator is
                // added.
                return if (str3.isEmpty()) element2.toString()
                else "$str3, $element2"
            }
            else -> {
                val ctxt = str as CoroutineContext
                val element1 = p2

                // Dropping the same key first makes the new element replace an older one instead
                // of sitting beside it.
                val _ctxt = ctxt.minusKey(element1.key)
                if (_ctxt === EmptyContext) return element1

                // The interceptor is moved to the outermost node so get finds it on the first
                // step.
                val intrctr1 = _ctxt.get(ContinuationInterceptor) as ContinuationInterceptor?
                if (intrctr1 == null) return CombinedContext(element1, _ctxt)
                val rest = _ctxt.minusKey(ContinuationInterceptor)
                return if (rest === EmptyContext) CombinedContext(intrctr1, element1)
                else CombinedContext(intrctr1, CombinedContext(element1, rest))
            }
        }

    }
}
