/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.entity;

/** Entity types, with the interface each is made as. */
public enum EntityType {
    ARMOR_STAND(ArmorStand.class, true),
    ITEM_DISPLAY(ItemDisplay.class, true),
    TEXT_DISPLAY(TextDisplay.class, true),
    INTERACTION(Interaction.class, true),
    ITEM(Item.class, false),
    ZOMBIE(Zombie.class, true),
    PIG(Pig.class, true),
    HORSE(Horse.class, true),
    PLAYER(Player.class, false);

    private final Class<? extends Entity> clazz;
    private final boolean spawnable;

    EntityType(Class<? extends Entity> clazz, boolean spawnable) {
        this.clazz = clazz;
        this.spawnable = spawnable;
    }

    public Class<? extends Entity> getEntityClass() {
        return clazz;
    }

    /** Whether World.spawn can make one. */
    public boolean isSpawnable() {
        return spawnable;
    }
}
