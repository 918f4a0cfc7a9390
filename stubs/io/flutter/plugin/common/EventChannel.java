// Stand-in for the Flutter engine's EventChannel: Dart's listen and cancel reach the stream handler under its name.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.streamHandlers.put(name, handler);
    }

    /** Dart starts listening: events sent to the sink reach it. */
    public void listen(Object arguments, EventSink sink) {
        messenger.streamHandlers.get(name).onListen(arguments, sink);
    }

    public void cancel(Object arguments) {
        messenger.streamHandlers.get(name).onCancel(arguments);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Flutter's sink also has error and endOfStream; this stub offers only success.
     */
    public interface EventSink {
        void success(Object event);
    }
}
