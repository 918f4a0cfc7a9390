package J3

import N.CaptureRecord

fun interface CaptureCallback {
    fun onEntry(record: CaptureRecord, entry: Map.Entry<*, *>?)
}
