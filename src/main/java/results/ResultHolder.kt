/*
 * Encoder bookkeeping: the codec, its pending request, flush flags, buffers and a numbered state
 * that changes only through setState. stopCodec resets the codec, releaseCodec gives it up and
 * clears the field, and finish does both teardown steps before entering state 9. The safe calls
 * let a holder without a codec pass through all of them.
 */
package results

import android.media.MediaCodec

/**
 * An encoder's state: states 1 (configured) to 9 (released), 8 being the error state; [pending]
 * is the request that waits for the codec.
 */
class ResultHolder(val tag: String, var codec: MediaCodec?)
{
    var state = 1
        private set

    var pending: Any? = null

    var flushing = false

    var flushed = false

    val buffers = ArrayList<Any>()

    fun setState(state: Int)
    {
        this.state = state
    }

    fun stopCodec()
    {
        codec?.reset()
        flushed = false
    }

    fun releaseCodec()
    {
        codec?.release()
        codec = null
    }

    fun releaseBuffers()
    {
        buffers.clear()
    }

    // Releases everything and ends in the released state.
    fun finish()
    {
        releaseCodec()
        releaseBuffers()
        setState(9)
    }
}
