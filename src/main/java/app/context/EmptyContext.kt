package app.context

import java.io.Serializable

internal object EmptyContext : CoroutineContext, Serializable {

    override fun <E : Element> get(key: Key<E>): E? = null

    override fun <R> fold(initial: R, operation: (R, Element) -> R): R = initial

    /**
     * Empty is the identity for plus, so the other context comes back unchanged.
     */
    override fun plus(context: CoroutineContext): CoroutineContext = context
    override fun minusKey(key: Key<*>): CoroutineContext = this

    override fun hashCode(): Int = 0

    override fun toString(): String = "EmptyCoroutineContext"

    // Deserializing gives back the one instance, so the identity checks above keep holding.
    private fun readResolve(): Any = EmptyContext
}
