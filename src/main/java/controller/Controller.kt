package controller

import app.dispatch.EventKey
import configs.CaptureRequestConfig
import configs.SurfaceConfig

fun interface ControllerListener
{
    fun onEvent(eventId: Int, event: Any)
}

class ControllerListeners : ArrayList<ControllerListener>()
{
    fun sendEvent(eventId: Int, event: Any)
    {
        for (listener in this)
            listener.onEvent(eventId, event)
    }
}

/** Where an event happened: the media item it is reported for, if any. */
class EventEntry(val key: EventKey?)

/** Tracks the media item currently played. */
class EventTracker
{
    var current: Any? = null
}

fun interface EventListener
{
    fun onEvent(entry: EventEntry, eventId: Int, event: Any)
}

class EventDispatcher
{
    val tracker = EventTracker()

    val listeners = ArrayList<EventListener>()

    fun currentEntry() = entryFor(tracker.current as EventKey?)

    fun entryFor(key: EventKey?) = EventEntry(key)

    fun dispatch(entry: EventEntry, eventId: Int, event: Any)
    {
        for (listener in listeners)
            listener.onEvent(entry, eventId, event)
    }
}

class CameraController
{
    var surfaceConfig: SurfaceConfig? = null

    var captureRequestConfig: CaptureRequestConfig? = null

    val listeners = ControllerListeners()

    val eventDispatcher = EventDispatcher()
}

class ControllerRef(val controller: CameraController)

class CameraControllerHolder(val controllerRef: ControllerRef)
