/*
 * Static helpers for writing safe-parcel fields. A caller opens an object with beginObjectHeader,
 * writes each field under its id, then passes the returned position to finishObjectHeader so that
 * the object's size can be filled in. The value writers pass their arguments unchanged to
 * SafeParcelWriter. Only the two header helpers build the header ints themselves.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

/**
 * Writes the safe-parcel format: every field is an int header (size << 16 | id, or id with
 * 0xFFFF in the top half followed by the size) and its data. A null value with writeNull false
 * writes nothing, so the reader keeps its default.
 */
public final class ParcelWriter {
    private ParcelWriter() {
    }

    /**
     * Starts an object whose size is not known yet; finishObjectHeader fills it in.
     */
    public static int beginObjectHeader(int id, Parcel parcel) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        // The position just after the size int is where the object's data begins, and
        // finishObjectHeader gets it back so it can measure the data written since then.
        return parcel.dataPosition();
    }

    public static void finishObjectHeader(int start, Parcel parcel) {
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    /**
     * Writes a field header alone; the caller writes size bytes of data after it.
     */
    public static void writeHeader(Parcel parcel, int id, int size) {
        // A size of exactly 0xFFFF would put 0xFFFF in the top half and be read as the long form,
        // so it takes the long form too. A small field packs into one int: size 8 with id 3 gives
        // 0x00080003.
        if (size >= 0xFFFF) {
            parcel.writeInt(0xFFFF0000 | id);
            parcel.writeInt(size);
        } else {
            parcel.writeInt((size << 16) | id);
        }
    }

    public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
        SafeParcelWriter.writeString(parcel, id, value, writeNull);
    }

    public static void writeByteArray(Parcel parcel, int id, byte[] value, boolean writeNull) {
        SafeParcelWriter.writeByteArray(parcel, id, value, writeNull);
    }

    public static void writeStringList(Parcel parcel, int id, List<String> value, boolean writeNull) {
        SafeParcelWriter.writeStringList(parcel, id, value, writeNull);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
        SafeParcelWriter.writeParcelable(parcel, id, value, flags, writeNull);
    }
}
