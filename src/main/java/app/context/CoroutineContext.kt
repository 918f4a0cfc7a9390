package app.context

/**
 * A set of elements, at most one for each key. Not kotlin.coroutines' own: this one ends in
 * EmptyContext.
 */
interface CoroutineContext {
    operator fun <E : Element> get(key: Key<E>): E?

    /** Visits the elements oldest first. */
    fun <R> fold(initial: R, operation: (R, Element) -> R): R

    operator fun plus(context: CoroutineContext): CoroutineContext

    fun minusKey(key: Key<*>): CoroutineContext
}

interface Key<E : Element>

/**
 * A context of one element.
 */
interface Element : CoroutineContext {
    val key: Key<*>

    @Suppress("UNCHECKED_CAST")
    override fun <E : Element> get(key: Key<E>): E? = if (this.key == key) this as E else null

    override fun <R> fold(initial: R, operation: (R, Element) -> R): R = operation(initial, this)

    override fun plus(context: CoroutineContext): CoroutineContext = when {
        context === EmptyContext -> this
        else -> context.fold<Any>(this, ContextOps.COMBINE) as CoroutineContext
    }

    override fun minusKey(key: Key<*>): CoroutineContext = if (this.key == key) EmptyContext else this
}

/**
 * Its companion is its key, so a context finds it with get(ContinuationInterceptor).
 */
interface ContinuationInterceptor : Element {
    companion object : Key<ContinuationInterceptor>

    override val key: Key<*> get() = ContinuationInterceptor
}

interface Continuation {
    val context: CoroutineContext

    fun resumeWith(result: Result<Any?>)
}
