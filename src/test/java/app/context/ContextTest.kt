/*
 * Tests for the app's coroutine context and suspend blocks. The first test checks that contexts
 * built from keyed elements combine, look up, replace and drop elements by key, including a
 * ContinuationInterceptor. The second checks that a block resumes its completion with its value or
 * failure. It also checks that a block which suspends is finished by the next resume and reports a
 * further resume as a failure.
 */
package app.context

import app.coroutine.ContextSuspendBlock
import app.coroutine.SuspendBlock
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ContextTest {
    data class A(val n: Int) : Element {
        /**
         * Each element type's companion object is its key, so one[A] looks the element up by type.
         */
        companion object : Key<A>
        override val key: Key<*> get() = A
    }

    data class B(val n: Int) : Element {
        companion object : Key<B>
        override val key: Key<*> get() = B
    }

    data class I(val n: Int) : ContinuationInterceptor

    /**
     * A completion that only records what it was resumed with; its own context is A(0).
     */
    class Sink : Continuation {
        var result: Result<Any?>? = null
        override val context: CoroutineContext = A(0)
        override fun resumeWith(result: Result<Any?>) {
            this.result = result
        }
    }

    @Test
    fun contextsCombineLookUpAndDrop() {
        val one = A(1)
        assertSame(one, one[A])
        assertNull(one[B])
        // Dropping the only element leaves the empty context.
        assertEquals("EmptyCoroutineContext", one.minusKey(A).toString())
        val two = one + B(2)
        assertEquals(B(2), two[B])
        assertEquals("[A(n=1), B(n=2)]", two.toString())
        // The same key replaces the old element; order does not matter for equality.
        val replaced = two + A(3)
        assertEquals(A(3), replaced[A])
        assertEquals(A(3) + B(2), replaced)
        assertEquals((A(3) + B(2)).hashCode(), replaced.hashCode())
        assertNotEquals(two, replaced)
        val three = one + I(0) + B(2)
        assertNotEquals(two, three)
        assertEquals(I(0), three[ContinuationInterceptor])
        // The interceptor is listed last even though it was added before B.
        assertEquals("[A(n=1), B(n=2), I(n=0)]", three.toString())
        // Equality ignores order: the same three elements built in another order equal three.
        assertEquals(B(2) + A(1) + I(0), three)
        assertEquals("[A(n=1), I(n=0)]", three.minusKey(B).toString())
        // Dropping A and the interceptor leaves B alone, which equals the bare element.
        assertEquals(B(2), three.minusKey(A).minusKey(ContinuationInterceptor))
    }

    @Test
    fun suspendBlocksResumeTheirCompletion() {
        val now = Sink()
        // A block that returns a value resumes its completion at once with that value.
        SuspendBlock(now, now) { _, _ -> 42 }.resumeWith(Result.success(Unit))
        assertEquals(Result.success<Any?>(42), now.result)
        // A plain SuspendBlock's context is empty even though its completion's context is A(0).
        assertEquals("EmptyCoroutineContext", SuspendBlock(now, now) { _, _ -> 0 }.context.toString())

        val later = Sink()
        val ctx = A(5) + B(6)
        val block = ContextSuspendBlock(later, ctx, { _, _ -> COROUTINE_SUSPENDED }, later)
        assertSame(ctx, block.context)
        block.resumeWith(Result.success(Unit))
        // Returning COROUTINE_SUSPENDED leaves the completion unresumed for now.
        assertNull(later.result)
        // The next resume passes its value straight through to the completion.
        block.resumeWith(Result.success("done"))
        assertEquals(Result.success<Any?>("done"), later.result)
        block.resumeWith(Result.success("again"))
        // A resume after completion is not thrown; the completion receives it as an
        // IllegalStateException failure.
        assertTrue(later.result!!.exceptionOrNull() is IllegalStateException)

        val failed = Sink()
        val boom = RuntimeException("boom")
        SuspendBlock(failed, failed) { _, _ -> throw boom }.resumeWith(Result.success(Unit))
        // A thrown exception reaches the completion as a failure, as the very same object.
        assertSame(boom, failed.result!!.exceptionOrNull())
    }
}
