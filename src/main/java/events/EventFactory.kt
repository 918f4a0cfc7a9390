package events

/** The event of the given kind that a dispatcher hands its listeners. */
class EventFactory(val kind: Int)
