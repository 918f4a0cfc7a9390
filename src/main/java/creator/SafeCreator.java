package creator;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import security.keyhandle.AuthenticatorResponse;
import security.keyhandle.ChannelIdentity;
import security.keyhandle.KeyDescriptor;
import security.keyhandle.RegisteredKey;

import java.util.ArrayList;

/**
 * Reads back what a record's writeToParcel wrote and builds the record through its public
 * constructor. kind picks the record: 7 ChannelIdentity, 10 AuthenticatorResponse,
 * 11 KeyDescriptor, 12 RegisteredKey.
 */
public final class SafeCreator<T> implements Parcelable.Creator<T> {
    private final int kind;

    // The type of each field id, by position: i int, s String, b byte[], l String list,
    // k KeyDescriptor, - none. Fields of other ids are skipped.
    private final String layout;

    public SafeCreator(int kind) {
        this.kind = kind;
        switch (kind) {
            case 7:
                layout = "--iss";
                break;
            case 10:
                layout = "-isbs";
                break;
            case 11:
                layout = "--bsl";
                break;
            case 12:
                layout = "--kss";
                break;
            default:
                throw new IllegalArgumentException("Unknown record kind " + kind);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T createFromParcel(Parcel parcel) {
        Object[] fields = new Object[layout.length()];
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int id = SafeParcelReader.getFieldId(header);
            switch (id < layout.length() ? layout.charAt(id) : '-') {
                case 'i':
                    fields[id] = SafeParcelReader.readInt(parcel, header);
                    break;
                case 's':
                    fields[id] = SafeParcelReader.createString(parcel, header);
                    break;
                case 'b':
                    fields[id] = SafeParcelReader.createByteArray(parcel, header);
                    break;
                case 'l':
                    fields[id] = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 'k':
                    fields[id] = SafeParcelReader.createParcelable(parcel, header, KeyDescriptor.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        switch (kind) {
            case 7:
                return (T) new ChannelIdentity(number(fields[2]), (String) fields[3], (String) fields[4]);
            case 10:
                return (T) new AuthenticatorResponse(number(fields[1]), (String) fields[2], (String) fields[4], (byte[]) fields[3]);
            case 11:
                return (T) new KeyDescriptor((byte[]) fields[2], (String) fields[3], (ArrayList<String>) fields[4]);
            default:
                return (T) new RegisteredKey((KeyDescriptor) fields[2], (String) fields[3], (String) fields[4]);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T[] newArray(int size) {
        switch (kind) {
            case 7:
                return (T[]) new ChannelIdentity[size];
            case 10:
                return (T[]) new AuthenticatorResponse[size];
            case 11:
                return (T[]) new KeyDescriptor[size];
            default:
                return (T[]) new RegisteredKey[size];
        }
    }

    // An int field that was not written reads as 0.
    private static int number(Object field) {
        return field == null ? 0 : (Integer) field;
    }
}
