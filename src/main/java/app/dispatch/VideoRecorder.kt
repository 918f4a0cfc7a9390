package app.dispatch

import timing.CaptureResult

interface TimestampListener
{
    fun onTimestamp(timestamp: Long, endOfStream: Boolean, unbounded: Boolean)

    fun onPrepared(recorder: VideoRecorder)
}

/** A recording whose length and timestamps become known while it prepares (operation 0). */
class VideoRecorder(val listener: TimestampListener, val lengthKnown: Boolean)
{
    var recorderState: Any? = null

    var timestampSource: CaptureResult? = null

    var lastTimestamp = 0L

    var unbounded = false

    var recordingMode = 0

    var prepared = false

    // Prepared once a timestamp source is known; the listener hears of it once.
    fun finishPrepare()
    {
        if (prepared || timestampSource == null)
            return
        prepared = true
        listener.onPrepared(this)
    }
}
