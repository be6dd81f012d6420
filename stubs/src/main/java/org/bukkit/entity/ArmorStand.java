/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.entity;

import org.bukkit.inventory.EquipmentSlot;

/** An armour stand. */
public interface ArmorStand extends LivingEntity {
    void setMarker(boolean marker);

    boolean isMarker();

    void setBasePlate(boolean basePlate);

    boolean hasBasePlate();

    void setArms(boolean arms);

    boolean hasArms();

    void addEquipmentLock(EquipmentSlot slot, LockType lockType);

    boolean hasEquipmentLock(EquipmentSlot slot, LockType lockType);

    /** What a lock on an equipment slot prevents. */
    enum LockType {
        ADDING_OR_CHANGING, REMOVING_OR_CHANGING, ADDING
    }
}
