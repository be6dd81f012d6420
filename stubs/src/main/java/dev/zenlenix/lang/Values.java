/* Stands in for the ZenleNix scripting plugin (dev.zenlenix.lang): how values read as text. */
package dev.zenlenix.lang;

/** Script values as text. */
public final class Values {

    private Values() {
    }

    /** The text of a value that must be set; whole numbers lose their ".0". */
    public static String text(Object value) {
        if (value == null) {
            throw new ScriptException("Expected a text, but the value is not set");
        }
        return str(value);
    }

    /** Any value as text; an unset value is "". */
    public static String str(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Double d && d == Math.rint(d) && !d.isInfinite()) {
            return String.valueOf(d.longValue());
        }
        return value.toString();
    }
}
