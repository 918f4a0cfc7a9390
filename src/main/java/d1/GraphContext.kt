package d1

/** Where a lookup found its item in the queue; -1 when it is not there. */
class GraphContext {
    @JvmField var index = -1
}
