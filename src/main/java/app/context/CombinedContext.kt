/*
 * Stores a coroutine context as a chain of nodes. Each node holds one element and everything to
 * its left, and the chain ends in a bare element. Lookups walk from the outermost node inward,
 * while fold visits the innermost element first. plus merges elements in through
 * ContextOps.COMBINE. minusKey reuses tails that do not change, and identity checks against left
 * and EmptyContext decide what it returns.
 */
package app.context

import java.io.Serializable

internal class CombinedContext(private val element: Element, private val left: CoroutineContext) : CoroutineContext, Serializable {

    /**
     * Folds left before applying operation to element, so CombinedContext(C, CombinedContext(B,
     * A)) is visited in the order A, B, C.
     */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)

    /**
     * Loops through the nested nodes instead of recursing. The first match from the outermost
     * element wins, and the final tail is asked last.
     */
    override fun <E : Element> get(key: Key<E>): E? {
        var combiner = this
        while (true) {
            val el1 = combiner.element.get(key)
            if (el1 != null) return el1
            val lft = combiner.left
            if (lft is CombinedContext) {
                combiner = lft
            } else {
                return lft.get(key)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CombinedContext) return false
        // Counts start at 2 because a single node holds two elements: its own and a left that is
        // not a CombinedContext.
        var sz = 2
        var cur: CombinedContext = other
        while (true) {
            val left1 = cur.left
            if (left1 is CombinedContext) {
                cur = left1
                ++sz
            } else break
        }
        var sz1 = 2
        var cur1 = this
        while (true) {
            var next = cur1.left
            if (next is CombinedContext) {
                cur1 = next
                ++sz1
            } else break
        }

        if (sz1 != sz) return false

        // With equal counts, each element of this must equal whatever other returns for that
        // element's key.
        var cur2 = this
        while (true) {
            var el1 = cur2.element
            if (other.get(el1.key) != el1) return false
            val next = cur2.left
            if (next is CombinedContext) {
                cur2 = next
            } else {
                // minusKey and COMBINE return a bare element instead of wrapping EmptyContext, so
                // a chain they build ends in an Element and this cast holds.
                el1 = next as Element

                return other.get(el1.key) == next
            }
        }
    }

    /**
     * Each element of context is folded in through COMBINE, which replaces any element of this
     * that has the same key.
     */
    override fun plus(context: CoroutineContext): CoroutineContext = when {
        context === EmptyContext -> this
        else -> context.fold<Any>(this, ContextOps.COMBINE) as CoroutineContext
    }

    override fun minusKey(key: Key<*>): CoroutineContext = when {
        // A match drops only this node and returns left, which holds only if a key appears at most
        // once in the chain.
        element.get(key) != null -> left
        else -> left.minusKey(key).let {
            when {
                // An unchanged tail means the key was absent, so this is returned without
                // allocating. A tail reduced to EmptyContext leaves element alone.
                it === left -> this
                it === EmptyContext -> element
                else -> CombinedContext(element, it)
            }
        }
    }

    /**
     * Folds from an empty string, so elements are listed innermost first inside the brackets.
     */
    override fun toString(): String =
        "[${fold<Any>("", ContextOps.JOIN_ELEMENTS) as String}]"

    override fun hashCode(): Int = element.hashCode() + left.hashCode()
}
