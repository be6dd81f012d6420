/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.inventory.meta.components;

import java.util.List;

import org.bukkit.Color;

/** The custom model data component (1.21.4): floats, flags, strings and colours. */
public interface CustomModelDataComponent {
    List<Float> getFloats();

    void setFloats(List<Float> floats);

    List<Boolean> getFlags();

    void setFlags(List<Boolean> flags);

    List<String> getStrings();

    void setStrings(List<String> strings);

    List<Color> getColors();

    void setColors(List<Color> colors);
}
