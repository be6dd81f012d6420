/*
 * Probes for optional Bukkit and Paper methods by reflection and wraps each in a static helper
 * that falls back when the method is absent or throws. The lookups live in small nested holder
 * classes. Each group is resolved once, the first time one of its helpers runs, and a missing
 * class or method just leaves a null field. Every invocation catches reflective and runtime
 * failures and turns them into the fallback value instead of an exception. The scale and step
 * helpers share the attribute getter and the base value accessors held by Scale.
 */
package dev.zenlenix.bench.world;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Reflective access to server APIs that not every server version has. Each is looked up once and only
 * invoked when present, so callers fall back to ordinary behaviour where an API is absent.
 */
final class Compat {

    private Compat() {
    }

    /** Body yaw where the server exposes it; otherwise the look yaw. */
    static float bodyYaw(Entity entity) {
        // The instanceof check keeps non-living entities off the reflective path, since the method
        // is declared on LivingEntity and invoking it on another type would fail.
        if (entity instanceof LivingEntity && BodyYaw.GET != null) {
            try {
                // The result is read through Number rather than cast to Float, so any boxed
                // numeric return converts.
                return ((Number) BodyYaw.GET.invoke(entity)).floatValue();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        // Reached when the method is absent or the call failed; the yaw of the entity's location
        // stands in for the body yaw.
        return entity.getLocation().getYaw();
    }

    /** Sets body yaw where the server has the method; a no-op elsewhere. */
    static void setBodyYaw(Entity entity, float yaw) {
        if (entity instanceof LivingEntity && BodyYaw.SET != null) {
            try {
                // The float argument is boxed for the call and unboxed by reflection to match the
                // float parameter.
                BodyYaw.SET.invoke(entity, yaw);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
    }

    /**
     * Holder class: its fields are looked up when bodyYaw or setBodyYaw first touches it, not when
     * Compat loads.
     */
    private static final class BodyYaw {
        static final Method GET = method(LivingEntity.class, "getBodyYaw");
        static final Method SET = method(LivingEntity.class, "setBodyYaw", float.class);
    }

    /**
     * Sets a creature's scale through its scale attribute, clamped to 0.0625 to 16.
     *
     * @return false where there is no scale attribute, the creature lacks it, or setting it fails
     */
    static boolean setScale(LivingEntity entity, double scale) {
        // All three lookups are needed: the attribute to ask for, the getter that returns its
        // instance on the creature, and the setter for the base value.
        if (Scale.ATTRIBUTE == null || Scale.GET_ATTRIBUTE == null || Scale.SET_BASE == null) {
            return false;
        }
        try {
            // A creature that lacks the attribute yields null here, which is reported as false
            // rather than treated as an error.
            Object instance = Scale.GET_ATTRIBUTE.invoke(entity, Scale.ATTRIBUTE);
            if (instance == null) {
                return false;
            }
            // Clamp example: a scale of 20 becomes 16, 0.01 becomes 0.0625, and 1.5 passes through
            // unchanged.
            Scale.SET_BASE.invoke(instance, Math.max(0.0625, Math.min(16.0, scale)));
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /** Whether this server knows the scale attribute at all. */
    static boolean hasScale() {
        return Scale.ATTRIBUTE != null;
    }

    private static final class Scale {
        /**
         * Keys are tried in the order given and the first one that resolves wins.
         */
        static final Object ATTRIBUTE = attribute("scale", "generic.scale");
        static final Method GET_ATTRIBUTE = attributeGetter();
        static final Method SET_BASE = baseSetter();
        /**
         * Not used by setScale; stepHeight reads the base value through it, sharing this holder's
         * lookups.
         */
        static final Method GET_BASE = baseGetter();

        private static Method baseGetter() {
            try {
                return Class.forName("org.bukkit.attribute.AttributeInstance").getMethod("getBaseValue");
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return null;
            }
        }

        /** The attribute registered under the first of {@code keys} found; null where none exists. */
        static Object attribute(String... keys) {
            try {
                Class<?> registry = Class.forName("org.bukkit.Registry");
                // ATTRIBUTE is a static field, so get is passed a null receiver.
                Object reg = registry.getField("ATTRIBUTE").get(null);
                Method get = registry.getMethod("get", NamespacedKey.class);
                for (String key : keys) {
                    // NamespacedKey.minecraft places each key in the minecraft namespace; a
                    // registry miss returns null and the next key is tried.
                    Object value = get.invoke(reg, NamespacedKey.minecraft(key));
                    if (value != null) {
                        return value;
                    }
                }
                // No key resolved, so the attribute is treated as absent on this server.
                return null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return null;
            }
        }

        private static Method attributeGetter() {
            try {
                Class<?> attr = Class.forName("org.bukkit.attribute.Attribute");
                return Class.forName("org.bukkit.attribute.Attributable").getMethod("getAttribute", attr);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return null;
            }
        }

        private static Method baseSetter() {
            try {
                return Class.forName("org.bukkit.attribute.AttributeInstance")
                    .getMethod("setBaseValue", double.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return null;
            }
        }
    }

    /**
     * The creature's step height base value; null where the attribute is missing on this server or the
     * creature, or cannot be read.
     */
    static Double stepHeight(LivingEntity entity) {
        // An absent attribute, missing getter or failed lookup all come back as null from
        // attributeOf, so one check covers them.
        Object instance = attributeOf(entity, Step.ATTRIBUTE);
        if (instance == null || Scale.GET_BASE == null) {
            return null;
        }
        try {
            return ((Number) Scale.GET_BASE.invoke(instance)).doubleValue();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /** Sets the creature's step height base value; false where the attribute is missing or setting fails. */
    static boolean setStepHeight(LivingEntity entity, double height) {
        Object instance = attributeOf(entity, Step.ATTRIBUTE);
        if (instance == null || Scale.SET_BASE == null) {
            return false;
        }
        try {
            Scale.SET_BASE.invoke(instance, height);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static Object attributeOf(LivingEntity entity, Object attribute) {
        if (attribute == null || Scale.GET_ATTRIBUTE == null) {
            return null;
        }
        try {
            return Scale.GET_ATTRIBUTE.invoke(entity, attribute);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Resolved through Scale.attribute, so touching Step also initialises Scale and its shared
     * method lookups.
     */
    private static final class Step {
        static final Object ATTRIBUTE = Scale.attribute("step_height", "generic.step_height");
    }

    /** Whether this server reports a player's current movement input. */
    static boolean hasInput() {
        return Input.CURRENT != null;
    }

    /** The driving keys the player currently holds; null where the input cannot be read. */
    static Driving.Keys keys(Player player) {
        if (Input.CURRENT == null) {
            return null;
        }
        try {
            // One input snapshot is read per call, and all five key flags come from that same
            // object, so they describe the same moment.
            Object in = Input.CURRENT.invoke(player);
            return new Driving.Keys(Input.is(in, Input.FORWARD), Input.is(in, Input.BACKWARD),
                Input.is(in, Input.LEFT), Input.is(in, Input.RIGHT), Input.is(in, Input.JUMP));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static final class Input {
        /**
         * Declared first because the key lookups below read it; static fields initialise in
         * textual order, so moving it lower would leave them all null.
         */
        static final Method CURRENT = method(Player.class, "getCurrentInput");
        static final Method FORWARD = key("isForward");
        static final Method BACKWARD = key("isBackward");
        static final Method LEFT = key("isLeft");
        static final Method RIGHT = key("isRight");
        static final Method JUMP = key("isJump");

        private static Method key(String name) {
            // The key methods are found on whatever type getCurrentInput returns, so that type's
            // name is never written out here.
            return CURRENT == null ? null : method(CURRENT.getReturnType(), name);
        }

        static boolean is(Object input, Method m) throws ReflectiveOperationException {
            // A missing key method reads as not held, and only Boolean.TRUE counts, so a null
            // result is also false.
            return m != null && Boolean.TRUE.equals(m.invoke(input));
        }
    }

    /**
     * Teleports the entity keeping its passengers where the server supports that; otherwise, or if that
     * teleport does not succeed, a plain teleport.
     */
    static boolean teleportKeepingRiders(Entity entity, Location to) {
        if (KeepRiders.TELEPORT != null) {
            try {
                // Only a TRUE result returns here; false, null or an exception fall through to a
                // second, plain teleport.
                if (Boolean.TRUE.equals(KeepRiders.TELEPORT.invoke(entity, to,
                    PlayerTeleportEvent.TeleportCause.PLUGIN, KeepRiders.FLAGS))) {
                    return true;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        // The plain teleport's own result is returned, so a false here means both attempts failed
        // or only this one ran.
        return entity.teleport(to);
    }

    /** Whether a teleport that keeps passengers is available. */
    static boolean canKeepRiders() {
        return KeepRiders.TELEPORT != null;
    }

    private static final class KeepRiders {
        static final Method TELEPORT;
        static final Object FLAGS;

        static {
            Method m = null;
            Object flags = null;
            try {
                // Any of these lookups failing lands in the catch, which leaves TELEPORT null;
                // FLAGS is only used together with TELEPORT.
                Class<?> flag = Class.forName("io.papermc.paper.entity.TeleportFlag");
                Class<?> state = Class.forName("io.papermc.paper.entity.TeleportFlag$EntityState");
                Object retain = state.getField("RETAIN_PASSENGERS").get(null);
                // The flags go in as a one-element TeleportFlag array, because a variadic
                // parameter is an array at the reflective level.
                flags = Array.newInstance(flag, 1);
                Array.set(flags, 0, retain);
                // flags.getClass() is the TeleportFlag array class, which is how the varargs
                // overload is matched.
                m = Entity.class.getMethod("teleport", Location.class,
                    PlayerTeleportEvent.TeleportCause.class, flags.getClass());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                m = null; // no passenger-keeping teleport on this server
            }
            // Assigned once, after the try, so the final fields are definitely set on every path.
            TELEPORT = m;
            FLAGS = flags;
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included; a missing method or an
     * unloadable type yields null.
     */
    private static Method method(Class<?> owner, String name, Class<?>... args) {
        try {
            return owner.getMethod(name, args);
        } catch (NoSuchMethodException | LinkageError ignored) {
            return null;
        }
    }
}
