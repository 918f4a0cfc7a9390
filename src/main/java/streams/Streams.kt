/*
 * Bookkeeping for stream entries. Once an entry's output is set, it carries a key and, in its
 * source, a StreamState. The registry holds entries as pending, as active and by key. notifyEntry
 * runs the entry's update callback on the calling thread.
 */
package streams

import observable.ObservableValue

class StreamState(private val persistent: Boolean)
{
    fun isPersistent() = persistent
}

/** An output that a stream entry feeds; [source] holds its StreamState. */
class StreamOutput(val beforeAttach: Runnable, val source: ObservableValue?, private val key: Any?)
{
    fun key() = key
}

class StreamEntry(val onUpdate: Runnable)
{
    var output: StreamOutput? = null
}

class StreamRegistry
{
    val pendingEntries = HashSet<StreamEntry>()

    val activeEntries = HashSet<StreamEntry>()

    val entriesByKey = HashMap<Any, StreamEntry>()

    fun notifyEntry(entry: StreamEntry)
    {
        entry.onUpdate.run()
    }
}
