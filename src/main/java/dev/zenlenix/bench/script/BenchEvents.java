/*
 * Bridges model callbacks to script events. Each callback builds a fresh locals map holding the
 * model handle and its name, adds the event's own values, and fires under the model's name. When
 * the event's entity is a player, the event is fired on that player's behalf. Other entities, and
 * the animation end and keyframe events, fire with no player.
 */
package dev.zenlenix.bench.script;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.bench.world.ModelEvents;
import dev.zenlenix.bench.world.ModelInstance;
import dev.zenlenix.runtime.EntityValue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Turns every model event into a script event with the model in scope.
 */
public final class BenchEvents implements ModelEvents {

    @Override
    public void animationEnd(ModelInstance model, String animation) {
        Map<String, Object> locals = locals(model);
        locals.put("animation", animation);
        // No player is involved, so the event fires without one.
        ZenleNixAPI.fire("animation end", model.modelName(), locals);
    }

    @Override
    public void dismount(ModelInstance model, Entity rider, String seat) {
        Map<String, Object> locals = locals(model);
        locals.put("rider", value(rider));
        locals.put("seat", seat);
        // Only a Player rider supplies an id; any other entity, or a null rider, fires without
        // one.
        fire("model dismount", model, locals, rider instanceof Player p ? p.getUniqueId() : null);
    }

    @Override
    public void keyframe(ModelInstance model, String animation, String text) {
        Map<String, Object> locals = locals(model);
        locals.put("animation", animation);
        locals.put("text", text);
        ZenleNixAPI.fire("model keyframe", model.modelName(), locals);
    }

    @Override
    public void drive(ModelInstance model, Entity driver, boolean started) {
        Map<String, Object> locals = locals(model);
        locals.put("driver", value(driver));
        locals.put("started", started);
        fire("model drive", model, locals, driver instanceof Player p ? p.getUniqueId() : null);
    }

    @Override
    public void damage(ModelInstance model, double amount, EntityDamageEvent.DamageCause cause, Entity attacker) {
        Map<String, Object> locals = locals(model);
        locals.put("damage", amount);
        // Enum names become lowercase words, so ENTITY_ATTACK reads as "entity attack".
        locals.put("cause", cause.name().toLowerCase(Locale.ROOT).replace('_', ' '));
        locals.put("attacker", value(attacker));
        // attacker may be null; then the attacker local is null and no player is passed.
        fire("model damage", model, locals, attacker instanceof Player p ? p.getUniqueId() : null);
    }

    @Override
    public void death(ModelInstance model, Entity killer) {
        Map<String, Object> locals = locals(model);
        locals.put("killer", value(killer));
        fire("model death", model, locals, killer instanceof Player p ? p.getUniqueId() : null);
    }

    /** Fire on behalf of {@code player} when there is one. */
    private static void fire(String event, ModelInstance model, Map<String, Object> locals, UUID player) {
        // A null player selects the overload that takes none.
        if (player == null) {
            ZenleNixAPI.fire(event, model.modelName(), locals);
        } else {
            ZenleNixAPI.fire(event, model.modelName(), locals, player);
        }
    }

    private static Map<String, Object> locals(ModelInstance model) {
        // Each event gets a new map, so values put in for one event never carry into another.
        Map<String, Object> locals = new HashMap<>();
        locals.put("model", BenchSyntax.handle(model));
        locals.put("name", model.modelName());
        return locals;
    }

    /** Wrap a Bukkit entity as a {@link EntityValue}, or null when there is none. */
    static EntityValue value(Entity e) {
        if (e == null) {
            return null;
        }
        // Players give their account name, other entities their custom name with colour codes
        // stripped, or null when they have none.
        String name = e instanceof Player p ? p.getName()
                : e.getCustomName() == null ? null : ChatColor.stripColor(e.getCustomName());
        // The type is the lowercased enum name, so ZOMBIE becomes "zombie".
        return new EntityValue(e.getUniqueId(), e.getType().name().toLowerCase(Locale.ROOT), name);
    }
}
