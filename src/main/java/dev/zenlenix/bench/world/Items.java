/*
 * Converts between Bukkit stacks and script item values, and tints stacks through the custom model
 * data component. The component accessors and the host's private conversion methods are resolved
 * once by reflection into static fields. Each helper falls back when they are missing: tint leaves
 * the stack as it was, colours returns an empty list, and the conversions build from the material
 * name. stack and whole both run through made, which copies or converts the value, and then pass
 * the result to ModelItems.finish.
 */
package dev.zenlenix.bench.world;

import dev.zenlenix.runtime.ItemValue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item helpers: tinting through the custom model data component, and conversion between script item
 * values and stacks.
 */
public final class Items {

    private Items() {
    }

    /**
     * Custom model data component accessors, looked up reflectively because not every server version
     * has them.
     */
    private static final Method GET_COMPONENT = method(ItemMeta.class, "getCustomModelDataComponent");
    /**
     * Both setters depend on GET_COMPONENT's return type, so it is declared before them; static
     * fields initialise in textual order.
     */
    private static final Method SET_COMPONENT = setter();
    private static final Method SET_COLORS = colorsSetter();

    private static Method setter() {
        return GET_COMPONENT == null ? null
            : method(ItemMeta.class, "setCustomModelDataComponent", GET_COMPONENT.getReturnType());
    }

    private static Method colorsSetter() {
        return GET_COMPONENT == null ? null
            : method(GET_COMPONENT.getReturnType(), "setColors", List.class);
    }

    public static boolean canTint() {
        return GET_COMPONENT != null && SET_COMPONENT != null && SET_COLORS != null;
    }

    /**
     * Sets {@code colour} as the stack's only custom model data colour (null clears them). Returns the
     * stack, untouched where tinting is unsupported.
     */
    public static ItemStack tint(ItemStack stack, Color colour) {
        // Null and air stacks are returned as given, without tinting.
        if (!canTint() || stack == null || stack.getType() == Material.AIR) {
            return stack;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        try {
            Object component = GET_COMPONENT.invoke(meta);
            // A fresh list with zero or one colour replaces whatever colours the component had; a
            // null colour gives an empty list, clearing them.
            List<Color> colours = new ArrayList<>();
            if (colour != null) {
                colours.add(colour);
            }
            SET_COLORS.invoke(component, colours);
            // The edited component is set back on the meta and the meta back on the stack, so the
            // stack is changed in place and is also the return value.
            SET_COMPONENT.invoke(meta, component);
            stack.setItemMeta(meta);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // the stack is returned untinted
        }
        return stack;
    }

    /** The custom model data colours of a stack; empty where unsupported or unreadable. */
    private static final Method GET_COLORS = GET_COMPONENT == null ? null
        : method(GET_COMPONENT.getReturnType(), "getColors");

    public static List<Color> colours(ItemStack stack) {
        // getItemMeta is called twice, once for this null check and again inside the try.
        if (GET_COLORS == null || stack == null || stack.getItemMeta() == null) {
            return List.of();
        }
        try {
            Object component = GET_COMPONENT.invoke(stack.getItemMeta());
            // List.copyOf returns an unmodifiable list; a null list or a null entry throws, and
            // that is caught and becomes an empty list.
            return List.copyOf((List<Color>) GET_COLORS.invoke(component));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return List.of();
        }
    }

    /** {@code BukkitScriptHost.toStack}, looked up once; null where it cannot be reached. */
    private static final Method TO_STACK = toStack();

    private static Method toStack() {
        try {
            Class<?> host = Class.forName("dev.zenlenix.bukkit.BukkitScriptHost");
            Class<?> item = Class.forName("dev.zenlenix.runtime.ItemValue");
            // getDeclaredMethod finds the method whatever its access and setAccessible lets it be
            // called from here; a failure at either step leaves TO_STACK null.
            Method m = host.getDeclaredMethod("toStack", item);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** A single item built from {@code value}; null where it names no item. */
    public static ItemStack stack(Object value) {
        ItemStack stack = whole(value);
        if (stack != null) {
            // Example: a value that converts to a stack of 16 comes back as a stack of 1.
            stack.setAmount(1);
        }
        return stack;
    }

    /** {@link #stack} with its whole count kept. */
    public static ItemStack whole(Object value) {
        ItemStack stack = made(value);
        if (stack != null) {
            ModelItems.finish(stack);
        }
        return stack;
    }

    /**
     * A copy of a stack, or the host's conversion of an item value, falling back to a plain stack of its
     * material.
     */
    private static ItemStack made(Object value) {
        if (value instanceof ItemStack stack) {
            // Cloned so that finish and setAmount later act on the copy and never on the caller's
            // stack.
            return stack.clone();
        }
        ItemValue item;
        try {
            // A value that ItemValue.of cannot convert names no item, so null is returned.
            item = ItemValue.of(value);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
        if (TO_STACK != null) {
            try {
                Object made = TO_STACK.invoke(null, item);
                // An air result counts as no answer and falls through to the material lookup, as
                // does an exception.
                if (made instanceof ItemStack stack && stack.getType() != Material.AIR) {
                    return stack;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        // matchMaterial returns null for an unknown name.
        Material m = Material.matchMaterial(item.material);
        // Only a known, non-air item material gives a stack, and that stack is built from the
        // material and the value's amount.
        return m == null || !m.isItem() || m.isAir() ? null : new ItemStack(m, item.amount);
    }

    /** {@code BukkitScriptHost.toValue}, looked up once; null where it cannot be reached. */
    private static final Method TO_VALUE = toValue();

    private static Method toValue() {
        try {
            Class<?> host = Class.forName("dev.zenlenix.bukkit.BukkitScriptHost");
            Method m = host.getDeclaredMethod("toValue", ItemStack.class);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * The script value of a stack through the host, falling back to a bare item value of its material and
     * amount; null for a null or air stack.
     */
    public static Object value(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR) {
            return null;
        }
        if (TO_VALUE != null) {
            try {
                // A null result from the host, like an exception, drops to the fallback below.
                Object v = TO_VALUE.invoke(null, stack);
                if (v != null) {
                    return v;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        // The fallback keeps only the material name and the amount; the other two fields are null
        // and an empty list.
        return new ItemValue(stack.getType().name(), stack.getAmount(), null, List.of());
    }

    private static Method method(Class<?> owner, String name, Class<?>... args) {
        try {
            return owner.getMethod(name, args);
        } catch (NoSuchMethodException | LinkageError ignored) {
            return null;
        }
    }
}
