package g5

import app.dispatch.Item
import d1.GraphContext
import k1.CameraController

/** The queued item that a controller is at, if any. */
class DataNode(@JvmField val item: Item?) {
    companion object {
        // Outside the queue only the first item can match, as when nothing is queued yet.
        fun create(graph: Any, items: List<*>, first: Item?, context: GraphContext?): DataNode {
            val uid = (graph as CameraController).uids.getOrNull(graph.index)
            val i = items.indexOfFirst { (it as Item).uid == uid }
            context?.index = i
            return DataNode(if (i >= 0) items[i] as Item else first?.takeIf { it.uid == uid })
        }
    }
}
