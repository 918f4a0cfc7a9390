/*
 * The three kinds of channel id, with codes 0 to 2 that match their declaration order.
 */
package security.keyhandle;

/**
 * The order matters: ChannelIdentity compares ABSENT by type alone, STRING by its string value
 * and OBJECT by its alternate value.
 */
public enum ChannelIdType {
    ABSENT(0),
    STRING(1),
    OBJECT(2);

    /** The number written to parcels. */
    public final int code;

    ChannelIdType(int code) {
        this.code = code;
    }
}
