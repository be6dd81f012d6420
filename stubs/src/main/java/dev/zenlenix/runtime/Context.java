/* Stands in for the ZenleNix scripting plugin (dev.zenlenix.runtime): what a line runs with. */
package dev.zenlenix.runtime;

import java.util.Map;
import java.util.UUID;

/** The locals a line sees and the player it runs for (null: none). */
public record Context(Map<String, Object> locals, UUID player) {
}
