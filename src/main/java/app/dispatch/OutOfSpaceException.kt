/*
 * An IOException subclass whose constructors either pass a message and cause straight to
 * IOException or build the message themselves. The IndexOutOfBoundsException forms add a fixed
 * out-of-space text, and the File form joins target, residual and reason through describe.
 */
package app.dispatch

import java.io.File
import java.io.IOException

open class OutOfSpaceException : IOException {
    constructor() : super()

    constructor(message: String?) : super(message)

    constructor(e: IndexOutOfBoundsException) : super(
        "CodedOutputStream was writing to a flat byte array and ran out of space.",
        e
    )

    constructor(target: File, residual: File?, reason: String?) : super(describe(target, residual, reason))

    constructor(message: String, e: IndexOutOfBoundsException) : super(
        "CodedOutputStream was writing to a flat byte array and ran out of space.: " + message,
        e
    )

    constructor(message: String?, unused: Int) : super(message)

    constructor(message: String?, cause: Throwable?) : super(message, cause)

    constructor(cause: Throwable?) : super(cause)

    companion object {
        // With target a, residual b and reason r the text is "a -> b: r". A null residual or
        // reason drops its piece, so a target alone gives just "a".
        private fun describe(
            target: File,
            residual: File?,
            reason: String?
        ): String = buildString {
            append(target.toString())
            if (residual != null) append(" -> $residual")
            if (reason != null) append(": $reason")
        }
    }
}
