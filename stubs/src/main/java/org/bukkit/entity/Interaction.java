/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.entity;

/** An invisible box that players can click. */
public interface Interaction extends Entity {
    void setInteractionWidth(float width);

    float getInteractionWidth();

    void setInteractionHeight(float height);

    float getInteractionHeight();
}
