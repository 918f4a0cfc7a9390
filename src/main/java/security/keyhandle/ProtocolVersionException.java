/*
 * A checked exception with only a message; fromString throws it for names it does not know.
 */
package security.keyhandle;

public final class ProtocolVersionException extends Exception {
    public ProtocolVersionException(String message) {
        super(message);
    }
}
