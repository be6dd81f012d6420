/*
 * Turns what a player does with a model item into ItemSyntax's script events: a right click is
 * "model item use", a left click "model item swing" and hitting an entity "model item hit". Each
 * fires under the item's model name with the item and the model name as locals, on the player's
 * behalf; test fires one of them for a stack from the console, with no player.
 */
package dev.zenlenix.bench.script;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.bench.world.Items;
import dev.zenlenix.bench.world.ModelItems;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Fires the model item events when players use, swing or hit with a model item. */
public final class ModelItemListener implements Listener {

    private final Plugin plugin;

    public ModelItemListener(Plugin plugin) {
        this.plugin = plugin;
    }

    public void register() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Fires {@code model item <kind>} (use, hit or swing) for {@code stack} with no player; the
     * number of handlers that ran, below zero where the event is not known to the scripts.
     */
    public static int test(String kind, ItemStack stack) {
        return fire(kind, stack, null, null);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Clicks on a block count as on air; physical actions (stepping on plates) are neither.
        String action = event.getAction().name();
        String kind = action.startsWith("RIGHT_CLICK") ? "use" : action.startsWith("LEFT_CLICK") ? "swing" : null;
        if (kind != null) {
            fire(kind, event.getItem(), event.getPlayer(), null);
        }
    }

    @EventHandler
    public void onHit(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player p) {
            fire("hit", p.getInventory().getItemInMainHand(), p, event.getEntity());
        }
    }

    /** Fires for a model item; a plain stack or none fires nothing and counts 0. */
    private static int fire(String kind, ItemStack stack, Player player, Entity victim) {
        String model = ModelItems.modelOf(stack);
        if (model == null) {
            return 0;
        }
        Map<String, Object> locals = new HashMap<>();
        locals.put("item", Items.value(stack));
        locals.put("name", model);
        if (victim != null) {
            locals.put("victim", BenchEvents.value(victim));
        }
        String event = "model item " + kind;
        return player == null ? ZenleNixAPI.fire(event, model, locals)
                : ZenleNixAPI.fire(event, model, locals, player.getUniqueId());
    }
}
