/*
 * Parcelable value describing a channel identity as a type plus a string value or an alternate
 * value. One constructor takes a numeric type code and resolves it through typeFromCode; the other
 * fixes the type as STRING with no alternate value. Equality and hashing check the type first,
 * then only the one value field that the type's ordinal selects.
 */
package security.keyhandle;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;

import creator.SafeCreator;

import text.Strings;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class ChannelIdentity extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ChannelIdentity> CREATOR = new SafeCreator(7);

    static {
        new ChannelIdentity("unavailable");
        new ChannelIdentity("unused");
    }

    public final ChannelIdType idType;
    public final String alternateValue;
    public final String stringValue;

    public ChannelIdentity(int channelIdValueType, String value, String valueAlt) {
        try {
            // An unknown code is rethrown as IllegalArgumentException wrapping the checked
            // ChannelIdTypeException.
            idType = typeFromCode(channelIdValueType);
            stringValue = value;
            alternateValue = valueAlt;
        } catch (ChannelIdTypeException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ChannelIdentity(String value) {
        stringValue = value;
        idType = ChannelIdType.STRING;
        alternateValue = null;
    }

    /**
     * Scans the constants in declaration order and returns the first one whose code equals number.
     * If none matches, it throws with a message built from the number.
     */
    public static ChannelIdType typeFromCode(int number) throws ChannelIdTypeException {
        ChannelIdType[] values = ChannelIdType.values();
        int i = 0;
        while (i < values.length) {
            ChannelIdType channelIdValueType = values[i];
            if (number != channelIdValueType.code) {
                i++;
            } else {
                return channelIdValueType;
            }
        }
        throw new ChannelIdTypeException(Strings.format(number, "ChannelIdValueType ", " not supported"));
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChannelIdentity)) {
            return false;
        }
        ChannelIdentity channelIdValue = (ChannelIdentity) obj;
        if (!idType.equals(channelIdValue.idType)) {
            return false;
        }
        // Ordinal 0 needs only matching types. Ordinal 1 compares stringValue and ordinal 2
        // compares alternateValue. Any other ordinal is unequal even when the types match.
        int ordinal = idType.ordinal();
        if (ordinal == 0) {
            return true;
        }
        if (ordinal != 1) {
            return ordinal == 2 && alternateValue.equals(channelIdValue.alternateValue);
        }
        return stringValue.equals(channelIdValue.stringValue);
    }

    @Override
    public final int hashCode() {
        // Starts from the type hash plus 31. Ordinal 1 mixes in stringValue and ordinal 2 mixes in
        // alternateValue; other ordinals return the type part alone, matching what equals
        // compares.
        int hashCode = idType.hashCode() + 31;
        int ordinal = idType.ordinal();
        if (ordinal == 1) {
            return (hashCode * 31) + stringValue.hashCode();
        }
        if (ordinal != 2) {
            return hashCode;
        }
        return (hashCode * 31) + alternateValue.hashCode();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int beginObjectHeader = ParcelWriter.beginObjectHeader(20293, parcel);
        // The type is written as field 2 using its numeric code, the same code typeFromCode
        // resolves.
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(idType.code);
        ParcelWriter.writeString(parcel, 3, stringValue, false);
        ParcelWriter.writeString(parcel, 4, alternateValue, false);
        ParcelWriter.finishObjectHeader(beginObjectHeader, parcel);
    }
}
