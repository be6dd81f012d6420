/*
 * Turns a player's click on a model into the script event "model click". A right click reaches
 * here as an entity interaction, a left click as damage from the player; either may land on the
 * model's Interaction, one of its bone hit boxes or its carrier, all of which the manager maps back
 * to the model. The part is the clicked hit box's bone, else the bone along the player's look.
 */
package dev.zenlenix.bench.script;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.bench.world.ModelInstance;
import dev.zenlenix.bench.world.ModelManager;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

/** Fires {@code model click} with the model, the player, the part and the button. */
public final class ModelClickListener implements Listener {

    static final String EVENT = "model click";

    private final ModelManager models;

    public ModelClickListener(ModelManager models) {
        this.models = models;
    }

    @EventHandler
    public void onRightClick(PlayerInteractEntityEvent event) {
        // The "at" variant comes with the plain one, and the off hand repeats it: one click, one event.
        if (!(event instanceof PlayerInteractAtEntityEvent) && event.getHand() == EquipmentSlot.HAND) {
            click(event.getPlayer(), event.getRightClicked(), "right");
        }
    }

    /** Monitored whether cancelled or not: the manager cancels damage to still carriers, yet it was a click. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLeftClick(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player p) {
            click(p, event.getEntity(), "left");
        }
    }

    private void click(Player player, Entity clicked, String button) {
        ModelInstance model = models.byEntity(clicked.getUniqueId()).orElse(null);
        if (model == null) {
            return;
        }
        String part = model.hitboxPart(clicked.getUniqueId());
        if (part == null) {
            Location eye = player.getEyeLocation();
            part = model.partAt(eye, eye.getDirection());
        }
        Map<String, Object> locals = new HashMap<>();
        locals.put("model", BenchSyntax.handle(model));
        locals.put("name", model.modelName());
        locals.put("player", BenchEvents.value(player));
        locals.put("part", part);
        locals.put("click", button);
        ZenleNixAPI.fire(EVENT, model.modelName(), locals, player.getUniqueId());
    }
}
