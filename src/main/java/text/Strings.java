/*
 * A string helper. format uses plain concatenation, so a null prefix or suffix shows up as the
 * text null.
 */
package text;

public final class Strings {
    private Strings() {
    }

    /**
     * Puts the number between prefix and suffix, e.g. 5, "type ", " not supported" gives
     * "type 5 not supported".
     */
    public static String format(int number, String prefix, String suffix) {
        return prefix + number + suffix;
    }
}
