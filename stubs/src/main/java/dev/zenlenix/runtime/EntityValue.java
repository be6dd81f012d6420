/* Stands in for the ZenleNix scripting plugin (dev.zenlenix.runtime): an entity as a script value. */
package dev.zenlenix.runtime;

import java.util.UUID;

/** An entity by id, with its lower-case type and its name (null: none). */
public record EntityValue(UUID id, String type, String name) {

    @Override
    public String toString() {
        return name != null ? name : type;
    }
}
