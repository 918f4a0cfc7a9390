/*
 * Checks that key records come back equal from a Parcel, that RegisteredKey prints as JSON, that
 * unknown version and channel codes are refused, and which fields equality weighs. Robolectric
 * gives a working Parcel on the JVM. roundTrip writes a record, rewinds and reads it back through
 * its CREATOR. same asserts equals and hashCode together, since equal records must also hash
 * alike.
 */
package security.keyhandle

import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyRecordsTest {
    private fun <T : Parcelable> roundTrip(record: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        record.writeToParcel(parcel, 0)
        // Writing leaves the position at the end of the data, so without this rewind the read
        // would start past it.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    private fun same(a: Any, b: Any) {
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
    }

    private val key = KeyDescriptor(byteArrayOf(-5, 0, 63), "U2F_V2", arrayListOf("usb", "nfc"))

    @Test
    fun recordsComeBackEqualFromParcel() {
        val full = RegisteredKey(key, "chal", "https://app")
        val bare = RegisteredKey(KeyDescriptor(byteArrayOf(1), "UNKNOWN", null), null, null)
        for (record in listOf(full, bare)) {
            val copy = roundTrip(record, RegisteredKey.CREATOR)
            assertEquals(record, copy)
            assertEquals(record.toString(), copy.toString())
        }
        val response = AuthenticatorResponse(3, "U2F_V1", "data", byteArrayOf(9, 8))
        // Version is checked on its own because equality ignores it: versions 1 and 2 compare
        // equal below.
        assertEquals(3, roundTrip(response, AuthenticatorResponse.CREATOR).version)
        assertEquals(response, roundTrip(response, AuthenticatorResponse.CREATOR))
        val channel = ChannelIdentity(2, null, "{}")
        assertEquals(channel, roundTrip(channel, ChannelIdentity.CREATOR))
    }

    @Test
    fun registeredKeyJson() {
        // The expected texts show the handle in URL-safe Base64 without padding (AQ for the single
        // byte 1), transports as the list's text, and null fields left out, as is version UNKNOWN.
        assertEquals(
            """{"keyHandle":"-wA_","version":"U2F_V2","transports":"[usb, nfc]","challenge":"c","appId":"a"}""",
            RegisteredKey(key, "c", "a").toString()
        )
        assertEquals(
            """{"keyHandle":"AQ"}""",
            RegisteredKey(KeyDescriptor(byteArrayOf(1), "UNKNOWN", null), null, null).toString()
        )
    }

    @Test
    fun unknownVersionOrChannelCodeIsRejected() {
        for (make in listOf({ AuthenticatorResponse(1, "U2F_V9", null, null) }, { ChannelIdentity(7, "x", null) })) {
            try {
                make()
                // AssertionError is not an IllegalArgumentException, so it escapes the catch and
                // fails the test when a value is accepted.
                throw AssertionError("accepted")
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun equalityRules() {
        val a = AuthenticatorResponse(1, "U2F_V2", "d", byteArrayOf(1))
        same(a, AuthenticatorResponse(2, "U2F_V2", "d", byteArrayOf(1)))
        assertNotEquals(a, AuthenticatorResponse(1, "U2F_V1", "d", byteArrayOf(1)))
        // Absent compares by type alone, string by stringValue, object by alternateValue.
        same(ChannelIdentity(0, "x", "y"), ChannelIdentity(0, "z", null))
        // The one-argument constructor gives type 1, so it equals a type-1 identity with the same
        // stringValue whatever its alternateValue.
        same(ChannelIdentity("s"), ChannelIdentity(1, "s", "other"))
        assertNotEquals(ChannelIdentity("s"), ChannelIdentity("t"))
        same(ChannelIdentity(2, "x", "o"), ChannelIdentity(2, "y", "o"))
        assertNotEquals(ChannelIdentity(2, "x", "o"), ChannelIdentity(2, "x", "p"))
    }
}
