/*
 * Immutable parcelable response holding a version number, a protocol version parsed from its name,
 * a payload and optional client data. Equality and hashing cover the payload bytes, protocol
 * version and client data, but not the version number. writeToParcel writes the four fields as
 * numbered entries between a begin and a finish object header.
 */
package security.keyhandle;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;

import creator.SafeCreator;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import java.util.Arrays;

public final class AuthenticatorResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AuthenticatorResponse> CREATOR = new SafeCreator(10);
    public final ProtocolVersion protocolVersion;
    public final int version;
    public final byte[] payload;
    public final String clientData;

    public AuthenticatorResponse(int version, String protocolVersionName, String clientData, byte[] payload) {
        this.version = version;
        try {
            // An unrecognised name is rethrown as IllegalArgumentException wrapping the
            // ProtocolVersionException, so callers don't have to catch a checked exception.
            protocolVersion = ProtocolVersion.fromString(protocolVersionName);
            this.payload = payload;
            this.clientData = clientData;
        } catch (ProtocolVersionException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AuthenticatorResponse)) {
            return false;
        }
        AuthenticatorResponse authenticatorResponse = (AuthenticatorResponse) obj;
        // Payloads compare by content through Arrays.equals, while protocol versions compare by
        // identity.
        if (!Arrays.equals(payload, authenticatorResponse.payload) || protocolVersion != authenticatorResponse.protocolVersion) {
            return false;
        }
        String data = clientData;
        if (data == null) {
            if (authenticatorResponse.clientData != null) {
                return false;
            }
        } else if (!data.equals(authenticatorResponse.clientData)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Payload, protocol version and client data are mixed with multiplier 31, the same fields
        // equals checks, so equal objects hash alike; a null clientData adds 0.
        int hashCode = (((Arrays.hashCode(payload) + 31) * 31) + protocolVersion.hashCode()) * 31;
        String data = clientData;
        return hashCode + (data == null ? 0 : data.hashCode());
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int beginObjectHeader = ParcelWriter.beginObjectHeader(20293, parcel);
        // Field 1 is a header declaring 4 bytes, followed by the raw int.
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(version);
        ParcelWriter.writeString(parcel, 2, protocolVersion.value, false);
        ParcelWriter.writeByteArray(parcel, 3, payload, false);
        ParcelWriter.writeString(parcel, 4, clientData, false);
        // The position returned by beginObjectHeader is passed back here, so these two calls must
        // bracket every field write.
        ParcelWriter.finishObjectHeader(beginObjectHeader, parcel);
    }
}
