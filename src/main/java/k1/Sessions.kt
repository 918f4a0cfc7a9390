package k1

import app.dispatch.Item
import d1.GraphContext
import g5.DataNode

/** What a session runs through: its items' uids in order, and the index of the one it is at. */
class CameraController(@JvmField val uids: List<Any>, @JvmField var index: Int) {
    // A copy, so later changes don't reach those who hold it.
    fun snapshot(): List<Any> = ArrayList(uids)
}

class SessionHolder(@JvmField val dispatcher: QueueDispatcher)

class QueueDispatcher(@JvmField var graph: Any?, @JvmField var node: QueueNode?)

/** A session's queue: its items, the first and the last one, and the one the controller is at. */
class QueueNode {
    @JvmField var items: List<Item> = emptyList()
    @JvmField var firstItem: Item? = null
    @JvmField var lastItem: Item? = null
    @JvmField var result: DataNode? = null
    @JvmField var context: GraphContext? = null
    @JvmField var known: Set<Item> = emptySet()

    // Keeps those of its items that the snapshot still holds.
    fun update(snapshot: List<Any>) {
        known = (items + listOfNotNull(firstItem, lastItem, result?.item)).filter { it.uid in snapshot }.toSet()
    }
}
