/* Stands in for the ZenleNix scripting plugin (dev.zenlenix.lang): a parsed piece of a line. */
package dev.zenlenix.lang;

import dev.zenlenix.runtime.Context;

/** A parsed piece of a script line. */
public interface Node {

    /** A value worked out each time it runs, from the locals and the player of the context. */
    @FunctionalInterface
    interface Expression extends Node {
        Object eval(Context ctx);
    }
}
