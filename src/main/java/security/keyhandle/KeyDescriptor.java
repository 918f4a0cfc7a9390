/*
 * A parcelable key handle. The constructor resolves the version name through
 * ProtocolVersion.fromString, and equals and hashCode compare the handle bytes by content.
 * writeToParcel writes the three values as safe-parcel fields 2 to 4 inside one object header.
 */
package security.keyhandle;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import creator.SafeCreator;

import parcel.ParcelWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * A key handle: its bytes, the protocol version it belongs to and the transports it can be
 * reached over (null when not known).
 */
public final class KeyDescriptor extends AbstractSafeParcelable {
    public static final Parcelable.Creator<KeyDescriptor> CREATOR = new SafeCreator(11);
    public final byte[] handle;
    public final ProtocolVersion protocolVersion;
    /**
     * Stored as the list given, without a copy, so later changes by the caller show through.
     */
    public final ArrayList<String> transports;

    /**
     * An unrecognised protocol version name becomes an IllegalArgumentException.
     */
    public KeyDescriptor(byte[] handle, String protocolVersionName, ArrayList<String> transports) {
        this.handle = handle;
        this.transports = transports;
        try {
            // A null name matches no version, because value.equals(null) is false, so it fails the
            // same way an unknown name does.
            protocolVersion = ProtocolVersion.fromString(protocolVersionName);
        } catch (ProtocolVersionException e) {
            // Wrapping the checked exception lets the constructor throw it unchecked while keeping
            // the original as its cause.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeyDescriptor)) {
            return false;
        }
        KeyDescriptor other = (KeyDescriptor) obj;
        // Arrays.equals compares the bytes, because arrays otherwise compare by identity. The
        // versions are enum constants, so == is enough for them.
        return Arrays.equals(handle, other.handle) && protocolVersion == other.protocolVersion
                && Objects.equals(transports, other.transports);
    }

    @Override
    public final int hashCode() {
        // Hashes the handle by content to match equals, so two equal descriptors always hash
        // alike.
        return Objects.hash(Arrays.hashCode(handle), protocolVersion, transports);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The fields are written between the header and finishObjectHeader, so the object's size
        // covers all three.
        int beginObjectHeader = ParcelWriter.beginObjectHeader(20293, parcel);
        ParcelWriter.writeByteArray(parcel, 2, handle, false);
        // The version goes out as its value string, so V2 is written as U2F_V2, which fromString
        // maps back.
        ParcelWriter.writeString(parcel, 3, protocolVersion.value, false);
        // With writeNull false, transports that are not known simply leave out field 4.
        ParcelWriter.writeStringList(parcel, 4, transports, false);
        ParcelWriter.finishObjectHeader(beginObjectHeader, parcel);
    }
}
