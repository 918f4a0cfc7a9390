/*
 * Parcelable that pairs a required key descriptor with an optional challenge and application id.
 * Equality and hashing cover all three fields and treat two null strings as equal. toString builds
 * a compact JSON object: the key handle as unpadded URL-safe Base64, plus version, transports,
 * challenge and appId only when present, so absent fields are left out rather than written as
 * null. writeToParcel nests the descriptor as field 2 and writes the strings as fields 3 and 4.
 */
package security.keyhandle;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import parcel.ParcelWriter;

import com.google.android.gms.common.internal.Preconditions;

import creator.SafeCreator;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegisteredKey extends AbstractSafeParcelable {
    public static final Parcelable.Creator<RegisteredKey> CREATOR = new SafeCreator(12);
    public final KeyDescriptor keyHandle;
    public final String challenge;
    public final String appId;

    public RegisteredKey(KeyDescriptor keyHandle, String challenge, String appId) {
        // A null descriptor is rejected here, which lets equals, hashCode and toString dereference
        // keyHandle without checks.
        Preconditions.checkNotNull(keyHandle);
        this.keyHandle = keyHandle;
        this.challenge = challenge;
        this.appId = appId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RegisteredKey)) {
            return false;
        }
        RegisteredKey registeredKey = (RegisteredKey) obj;
        String ownChallenge = challenge;
        if (ownChallenge == null) {
            if (registeredKey.challenge != null) {
                return false;
            }
        } else if (!ownChallenge.equals(registeredKey.challenge)) {
            return false;
        }
        if (!keyHandle.equals(registeredKey.keyHandle)) {
            return false;
        }
        String ownAppId = appId;
        if (ownAppId == null) {
            if (registeredKey.appId != null) {
                return false;
            }
        } else if (!ownAppId.equals(registeredKey.appId)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String ownChallenge = challenge;
        int i = 0;
        // A null string contributes 0. With both strings null, for example, the result is ((0 +
        // 31) * 31 + keyHandle hash) * 31 + 0.
        int hashCode = (((ownChallenge == null ? 0 : ownChallenge.hashCode()) + 31) * 31) + keyHandle.hashCode();
        String ownAppId = appId;
        if (ownAppId != null) {
            i = ownAppId.hashCode();
        }
        return (hashCode * 31) + i;
    }

    @Override
    public final String toString() {
        KeyDescriptor keyHandle = this.keyHandle;
        try {
            JSONObject json = new JSONObject();
            json.put("keyHandle", Base64.encodeToString(keyHandle.handle, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            ProtocolVersion protocolVersion = keyHandle.protocolVersion;
            // An UNKNOWN protocol version is left out of the JSON.
            if (protocolVersion != ProtocolVersion.UNKNOWN) {
                json.put("version", protocolVersion.value);
            }
            ArrayList transports = keyHandle.transports;
            if (transports != null) {
                // Transports go in as one string in the list's bracketed toString form, not as a
                // JSON array.
                json.put("transports", transports.toString());
            }
            String ownChallenge = challenge;
            if (ownChallenge != null) {
                json.put("challenge", ownChallenge);
            }
            String ownAppId = appId;
            if (ownAppId != null) {
                json.put("appId", ownAppId);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int beginObjectHeader = ParcelWriter.beginObjectHeader(20293, parcel);
        // The caller's flags are passed on, so the nested descriptor is written with the same
        // parcel flags.
        ParcelWriter.writeParcelable(parcel, 2, keyHandle, flags, false);
        ParcelWriter.writeString(parcel, 3, challenge, false);
        ParcelWriter.writeString(parcel, 4, appId, false);
        ParcelWriter.finishObjectHeader(beginObjectHeader, parcel);
    }
}
