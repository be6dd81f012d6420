/*
 * Bridges to parts of the ZenleNix API that may be absent at runtime. The interface types and
 * methods are looked up once by reflection. Every public helper first checks available(), then
 * invokes the method it found, and returns false or null on any failure. Condition rules and item
 * matchers are built as dynamic proxies of the runtime's own interfaces that forward to plain Java
 * callbacks, so this class names those interfaces only by string. force lets callers switch the
 * API off whatever the probe finds.
 */
package dev.zenlenix.bench.world;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.api.Reader;
import dev.zenlenix.lang.Node;
import dev.zenlenix.runtime.ItemValue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.inventory.ItemStack;

/** Reflective access to the optional item API; {@link #available()} says whether it can be used. */
public final class ItemApi {

    /** Looked up once; null where the runtime lacks them. */
    private static final Class<?> MATCHER = type("dev.zenlenix.api.ZenleNixAPI$ItemMatcher");
    /**
     * The two register lookups below depend on these types, so these are declared first; field
     * initialisers run in textual order.
     */
    private static final Class<?> CONDITION = type("dev.zenlenix.api.ZenleNixAPI$ConditionRule");

    private static final Method REGISTER_MATCHER = MATCHER == null ? null
        : method(ZenleNixAPI.class, "registerItemMatcher", String.class, MATCHER);
    private static final Method REGISTER_CONDITION = CONDITION == null ? null
        : method(ZenleNixAPI.class, "registerCondition", String.class, CONDITION);
    /**
     * ITEM and STACK are later invoked with a null receiver, so they must be static; PEEK_VALUE
     * and WITH_BASE are called on the reader and on the item value.
     */
    private static final Method ITEM = method(ZenleNixAPI.class, "item", ItemStack.class);
    private static final Method STACK = method(ZenleNixAPI.class, "stack", ItemValue.class);
    private static final Method PEEK_VALUE = method(Reader.class, "peekValue");
    private static final Method WITH_BASE = method(ItemValue.class, "withBase", Object.class);

    /** Null = decide by probing; false turns the API off even where it is found. */
    private static volatile Boolean forced;

    private ItemApi() {}

    public static boolean available() {
        // Read once into a local, so a concurrent force call cannot change the value between the
        // null check and its use.
        Boolean f = forced;
        if (f != null) {
            // Forcing true still needs every lookup to have succeeded; only false can switch off
            // an API that was found.
            return f && found();
        }
        return found();
    }

    private static boolean found() {
        // All six must resolve; a runtime that has matchers but no conditions counts as not found.
        return REGISTER_MATCHER != null && REGISTER_CONDITION != null
            && ITEM != null && STACK != null && PEEK_VALUE != null && WITH_BASE != null;
    }

    /** Overrides the probe; null returns to probing. */
    public static void force(Boolean useApi) {
        forced = useApi;
    }

    /**
     * Registers a condition rule backed by {@code condition}; false where the API is unavailable or the
     * registration fails.
     */
    public static boolean registerCondition(String addon, Condition condition) {
        if (!available()) {
            return false;
        }
        // The proxy dispatches by method name alone, so a call named matches or parse is routed
        // here with its arguments cast as shown.
        Object rule = proxy(CONDITION, (self, m, args) -> switch (m.getName()) {
            case "matches" -> condition.matches((Reader) args[0]);
            // The boolean argument arrives boxed and is unboxed by the cast.
            case "parse" -> condition.parse((Node.Expression) args[0], (boolean) args[1], (Reader) args[2]);
            // Every other call, such as equals, hashCode or toString, goes to objectMethod.
            default -> objectMethod(self, m, args, "HyperBench condition");
        });
        return invoke(REGISTER_CONDITION, addon, rule);
    }

    /** What a registered condition rule delegates to. */
    public interface Condition {
        boolean matches(Reader reader);
        Node.Expression parse(Node.Expression left, boolean negated, Reader reader);
    }

    /**
     * Registers an addon's item matcher: {@code kind} names a stack's kind and {@code restore} is applied to
     * a stack. False where the API is unavailable or the registration fails.
     */
    public static boolean registerMatcher(String addon, Function<ItemStack, String> kind,
                                          Consumer<ItemStack> restore) {
        if (!available()) {
            return false;
        }
        // Same name-based dispatch as for conditions, with the callbacks supplied by the caller.
        Object matcher = proxy(MATCHER, (self, m, args) -> switch (m.getName()) {
            case "kind" -> kind.apply((ItemStack) args[0]);
            case "restore" -> {
                restore.accept((ItemStack) args[0]);
                // restore has no result, so the proxy returns null for it.
                yield null;
            }
            default -> objectMethod(self, m, args, "HyperBench item matcher");
        });
        return invoke(REGISTER_MATCHER, addon, matcher);
    }

    /** The item value of a stack; null when unavailable, for a null stack, or on failure. */
    public static ItemValue item(ItemStack stack) {
        if (!available() || stack == null) {
            return null;
        }
        try {
            // Null receiver: item is invoked as a static method on ZenleNixAPI.
            return (ItemValue) ITEM.invoke(null, stack);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /** {@code face} with {@code stack} as its base; null when unavailable, for null arguments, or on failure. */
    public static ItemValue withBase(ItemValue face, ItemStack stack) {
        if (!available() || face == null || stack == null) {
            return null;
        }
        try {
            // Called on face itself, with the stack passed as the Object-typed base.
            return (ItemValue) WITH_BASE.invoke(face, stack);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /** The stack an item value describes; null when unavailable, for a null value, or on failure. */
    public static ItemStack stack(ItemValue value) {
        if (!available() || value == null) {
            return null;
        }
        try {
            return (ItemStack) STACK.invoke(null, value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /** The reader's {@code peekValue} answer; null where unsupported or on failure. */
    public static Boolean peekValue(Reader reader) {
        if (!available()) {
            return null;
        }
        try {
            // A non-Boolean result throws ClassCastException, which is caught below and reported
            // as null.
            return (Boolean) PEEK_VALUE.invoke(reader);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        // The proxy is defined in the interface's own class loader and implements just that one
        // interface.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /** Answers {@code Object} methods on a proxy by identity; anything else returns null. */
    private static Object objectMethod(Object self, Method m, Object[] args, String name) {
        return switch (m.getName()) {
            // Identity equality, which agrees with the identity hash below, so a proxy equals only
            // itself.
            case "equals" -> self == args[0];
            case "hashCode" -> System.identityHashCode(self);
            case "toString" -> name;
            // Any other name returns null.
            default -> null;
        };
    }

    private static boolean invoke(Method register, String addon, Object rule) {
        try {
            // Registration is static and invoked with a null receiver; any exception it raises,
            // including one wrapped in InvocationTargetException, becomes false.
            register.invoke(null, addon, rule);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError ignored) {
            return null;
        }
    }

    private static Method method(Class<?> owner, String name, Class<?>... args) {
        try {
            return owner.getMethod(name, args);
        } catch (NoSuchMethodException | LinkageError ignored) {
            return null;
        }
    }
}
