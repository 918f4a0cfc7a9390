/*
 * Holds one shared event stream handler and a shared enabled flag.
 */
package flutter.video.bridge;

public abstract class EventHolder {
    public static final EventStreamHandler eventHandler = new EventStreamHandler();

    public static boolean enabled = false;

}
