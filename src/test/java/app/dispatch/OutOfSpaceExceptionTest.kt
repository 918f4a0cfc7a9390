/*
 * Checks how OutOfSpaceException builds its message from a source file, an optional target file
 * and an optional reason. It also checks that the cause-taking constructors keep a fixed text,
 * append any detail after a colon, and keep the cause.
 */
package app.dispatch

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class OutOfSpaceExceptionTest {
    @Test
    fun messages() {
        assertEquals("a.txt", OutOfSpaceException(File("a.txt"), null, null).message)
        // A target file adds " -> name" after the source, and a reason adds ": reason" at the end,
        // in that order.
        assertEquals("a.txt -> b.tmp", OutOfSpaceException(File("a.txt"), File("b.tmp"), null).message)
        assertEquals("a.txt -> b.tmp: full", OutOfSpaceException(File("a.txt"), File("b.tmp"), "full").message)
        assertEquals("a.txt: full", OutOfSpaceException(File("a.txt"), null, "full").message)
        val cause = IndexOutOfBoundsException()
        val plain = OutOfSpaceException(cause)
        assertEquals("CodedOutputStream was writing to a flat byte array and ran out of space.", plain.message)
        assertSame(cause, plain.cause)
        assertEquals(plain.message + ": at 7", OutOfSpaceException("at 7", cause).message)
    }
}
