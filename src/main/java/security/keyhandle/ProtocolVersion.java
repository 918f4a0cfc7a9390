/*
 * Protocol versions and the strings that name them. fromString looks a name up by an exact,
 * case-sensitive match over all the constants and throws ProtocolVersionException for anything
 * else, such as u2f_v2.
 */
package security.keyhandle;

public enum ProtocolVersion {
    UNKNOWN("UNKNOWN"),
    V1("U2F_V1"),
    V2("U2F_V2");

    /** The name written to parcels and JSON. */
    public final String value;

    ProtocolVersion(String value) {
        this.value = value;
    }

    public static ProtocolVersion fromString(String name) throws ProtocolVersionException {
        for (ProtocolVersion version : values()) {
            if (version.value.equals(name)) {
                return version;
            }
        }
        throw new ProtocolVersionException("Protocol version " + name + " not supported");
    }
}
