/*
 * Looks at a script reader from outside, for scripting plugins that lack condition rules or
 * Reader.peekValue. valueBeforeIs finds the value the reader holds as the left side of the "is"
 * being read (a field of the reader of the expression type, by reflection); valueFollows decides
 * from the next word alone.
 */
package dev.zenlenix.bench.script;

import dev.zenlenix.api.Reader;
import dev.zenlenix.lang.Node;

import java.lang.reflect.Field;
import java.util.List;

/** What a reader has read and what comes next, where its API does not say. */
final class ParserPeek {

    /** Words that end a phrase rather than start a value. */
    private static final List<String> STOP = List.of("is", "not", "named", "with", "of");

    private ParserPeek() {
    }

    /** The value read before the {@code is} now being read; null when there is none. */
    static Node.Expression valueBeforeIs(Reader r) {
        for (Field f : r.getClass().getDeclaredFields()) {
            if (f.getType() == Node.Expression.class) {
                try {
                    f.setAccessible(true);
                    return (Node.Expression) f.get(r);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Whether a value follows: something is left and it is not a stop word. */
    static boolean valueFollows(Reader r) {
        if (r.atEnd()) {
            return false;
        }
        for (String word : STOP) {
            if (r.peekWord(word)) {
                return false;
            }
        }
        return true;
    }
}
