/* Stands in for the ZenleNix scripting plugin (dev.zenlenix.lang): an error a script line meets. */
package dev.zenlenix.lang;

/** An error in a script line, while it is read or while it runs. */
public class ScriptException extends RuntimeException {
    public ScriptException(String message) {
        super(message);
    }
}
