/*
 * A checked exception that carries only its message.
 */
package security.keyhandle;

public final class ChannelIdTypeException extends Exception {
    public ChannelIdTypeException(String message) {
        super(message);
    }
}
