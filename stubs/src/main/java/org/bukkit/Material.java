/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit;

import java.util.Locale;

/** Item and block types: the ones the plugin, its configuration and its tests name. */
public enum Material {
    AIR(true, true, 64), CAVE_AIR(false, true, 64), VOID_AIR(false, true, 64),
    WATER(false, true, 64), LAVA(false, true, 64), FIRE(false, true, 64),
    STONE(true, true, 64), DIRT(true, true, 64), GRASS_BLOCK(true, true, 64), BEDROCK(true, true, 64),
    OAK_PLANKS(true, true, 64), GLASS(true, true, 64), CHEST(true, true, 64), LIGHT(true, true, 64),
    PAPER, FLINT, FEATHER, GOLD_NUGGET, IRON_NUGGET, PRISMARINE_SHARD, RABBIT_HIDE, PHANTOM_MEMBRANE,
    STICK, BONE, BLAZE_ROD, BREEZE_ROD, LEATHER, DIAMOND, EMERALD, IRON_INGOT, GOLD_INGOT, APPLE,
    CLOCK, COMPASS, RECOVERY_COMPASS, FILLED_MAP, FIREWORK_STAR, GOAT_HORN(1),
    BOW(1), CROSSBOW(1), SHIELD(1), TRIDENT(1), FISHING_ROD(1), ELYTRA(1), SPYGLASS(1), BRUSH(1),
    BUNDLE(1), POTION(1), SPLASH_POTION(1), LINGERING_POTION(1), TIPPED_ARROW, DEBUG_STICK(1), MACE(1),
    CARROT_ON_A_STICK(1), WARPED_FUNGUS_ON_A_STICK(1), SADDLE(1),
    IRON_SWORD(1), DIAMOND_SWORD(1), LEATHER_HELMET(1), LEATHER_CHESTPLATE(1), LEATHER_LEGGINGS(1),
    LEATHER_BOOTS(1), LEATHER_HORSE_ARMOR(1), WOLF_ARMOR(1), ARMOR_STAND(16),
    ZOMBIE_SPAWN_EGG, PIG_SPAWN_EGG, HORSE_SPAWN_EGG;

    private final boolean item;
    private final boolean block;
    private final int maxStack;

    Material() {
        this(true, false, 64);
    }

    Material(int maxStack) {
        this(true, false, maxStack);
    }

    Material(boolean item, boolean block, int maxStack) {
        this.item = item;
        this.block = block;
        this.maxStack = maxStack;
    }

    /**
     * The material of a name as Bukkit reads it: an optional lower-case {@code minecraft:} prefix,
     * any case, spaces as underscores; null when unknown.
     */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String filtered = name.startsWith(NamespacedKey.MINECRAFT + ":")
                ? name.substring(NamespacedKey.MINECRAFT.length() + 1) : name;
        filtered = filtered.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isItem() {
        return item;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public int getMaxStackSize() {
        return maxStack;
    }
}
