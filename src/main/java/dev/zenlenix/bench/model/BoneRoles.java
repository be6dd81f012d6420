/*
 * Classifies bones by name as hitbox, seat or nametag.
 */
package dev.zenlenix.bench.model;

import java.util.Locale;

public final class BoneRoles {

    private BoneRoles() {
    }

    /**
     * Unlike the other two checks, a part can still be a hitbox.
     */
    public static boolean isHitbox(Bone b) {
        return starts(b.name(), "hitbox");
    }

    /** A part is never a seat. */
    public static boolean isSeat(Bone b) {
        return !b.part() && starts(b.name(), "seat");
    }

    /** A part literally named like a nametag must not become one. */
    public static boolean isNametag(Bone b) {
        return !b.part() && b.name() != null && b.name().equalsIgnoreCase("nametag");
    }

    private static boolean starts(String name, String prefix) {
        // Locale.ROOT keeps lower-casing independent of the server locale; a null name never
        // matches, and a prefix match makes "SeatLeft" a seat.
        return name != null && name.toLowerCase(Locale.ROOT).startsWith(prefix);
    }
}
