/*
 * A timestamped result type; UnsetTimestamp always sets endOfStream to false.
 */
package timing

/** A result's timestamp, -9223372036854775807 when it is not known. */
open class CaptureResult(val timestamp: Long, val endOfStream: Boolean)

class UnsetTimestamp(timestamp: Long) : CaptureResult(timestamp, false)
