/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.attribute;

/** Something with attributes. */
public interface Attributable {
    /** The instance of that attribute on this object; null when it lacks it. */
    AttributeInstance getAttribute(Attribute attribute);
}
