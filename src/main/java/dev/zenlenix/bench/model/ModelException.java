/*
 * A model file that cannot be read: bad JSON, a missing part or a texture that cannot be loaded.
 * Checked, so that every reader step says it may fail; kept apart from IOException because the
 * reader throws it from inside its own I/O handling.
 */
package dev.zenlenix.bench.model;

public class ModelException extends Exception {

    public ModelException(String message) {
        super(message);
    }

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
