/*
 * Makes a Dragon model item from a hand-built pack and checks its material, its custom model data
 * and its item model name, and that a plain flint stack names no model.
 */
package dev.zenlenix.bench.world;

import static org.junit.jupiter.api.Assertions.*;

import dev.zenlenix.bench.pack.BuiltPack;
import dev.zenlenix.runtime.ItemValue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** Model items made through the scripting API, as the give command makes them. */
class ModelItemsTest {

    @Test
    void aModelItemNamesItsModelAndCarriesItsLooksAndAPlainStackNamesNone() {
        // A Proxy Plugin whose getName returns HyperBench and whose other methods return null.
        Plugin plugin = (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[] {Plugin.class},
                (self, m, args) -> m.getName().equals("getName") ? "HyperBench" : null);
        // Dragon maps to custom model data 7 and the item model id hyperbench:dragon.
        BuiltPack pack = new BuiltPack(new byte[0], "", Map.of(),
                Map.of("Dragon", new BuiltPack.ItemPart(7, "hyperbench:dragon")), List.of("flint"));
        ModelItems.init(plugin, () -> pack, () -> "flint", w -> fail(w));
        try {
            ItemValue v = ModelItems.value("Dragon", null);
            assertEquals("Dragon", ModelItems.modelOf(v));
            ItemStack stack = Items.whole(v);
            assertEquals(Material.FLINT, stack.getType());
            assertEquals(7, stack.getItemMeta().getCustomModelData());
            assertEquals("hyperbench:dragon", ModelItems.itemModel(stack));
            assertNull(ModelItems.modelOf(new ItemStack(Material.FLINT)));
        } finally {
            // stop runs in finally, so it is called even when an assertion fails.
            ModelItems.stop();
        }
    }
}
