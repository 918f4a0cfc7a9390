/*
 * Bridges player events to a Flutter event channel. onListen stores the sink and onCancel clears
 * it. sendEvent forwards a map only while a sink is set, so events sent before listening starts or
 * after it is cancelled are dropped.
 */
package flutter.video.bridge;

import io.flutter.plugin.common.EventChannel;

import java.io.Serializable;
import java.util.Map;

public final class EventStreamHandler implements EventChannel.StreamHandler, Serializable {
    public EventChannel.EventSink eventSink;

    public final void sendEvent(Map value) {
        // Reading the field into a local keeps the null check and the call on the same sink.
        EventChannel.EventSink eventSink = this.eventSink;
        if (eventSink != null) {
            eventSink.success(value);
        }
    }

    @Override
    public final void onCancel(Object arguments) {
        this.eventSink = null;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

}
