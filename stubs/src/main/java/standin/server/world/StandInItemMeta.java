/*
 * Stand-in for a Minecraft server: an item's meta (display name, lore, custom model data
 * component, item model, persistent data), copied in and out of its stack as Bukkit does.
 */
package standin.server.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

/** The meta of an item stack. */
public final class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Component modelData;
    private NamespacedKey itemModel;
    private DataContainer data = new DataContainer();

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore);
    }

    @Override
    public boolean hasCustomModelData() {
        return modelData != null && !modelData.floats.isEmpty();
    }

    @Override
    public int getCustomModelData() {
        if (!hasCustomModelData()) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return modelData.floats.get(0).intValue();
    }

    @Override
    public void setCustomModelData(Integer value) {
        modelData = value == null ? null : new Component(List.of(value.floatValue()), List.of(), List.of(), List.of());
    }

    @Override
    public boolean hasCustomModelDataComponent() {
        return modelData != null;
    }

    @Override
    public CustomModelDataComponent getCustomModelDataComponent() {
        return modelData == null ? new Component(List.of(), List.of(), List.of(), List.of()) : modelData.copy();
    }

    @Override
    public void setCustomModelDataComponent(CustomModelDataComponent component) {
        modelData = component == null ? null : ((Component) component).copy();
    }

    @Override
    public boolean hasItemModel() {
        return itemModel != null;
    }

    @Override
    public NamespacedKey getItemModel() {
        return itemModel;
    }

    @Override
    public void setItemModel(NamespacedKey model) {
        itemModel = model;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Whether nothing is set, so the stack counts as having no meta. */
    public boolean isEmpty() {
        return displayName == null && lore == null && modelData == null && itemModel == null && data.isEmpty();
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.modelData = modelData == null ? null : modelData.copy();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && Objects.equals(modelData, m.modelData)
                && Objects.equals(itemModel, m.itemModel) && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, modelData, itemModel, data);
    }

    /** What is set, for the console: {@code custom_model_data=3 item_model=ns:key ...}. */
    @Override
    public String toString() {
        // Fields that are not set are left out, and the rest are joined with spaces. Bukkit's
        // CraftMetaItem does otherwise: it prints the meta type followed by its serialized map.
        StringBuilder b = new StringBuilder();
        if (hasCustomModelData()) {
            b.append(" custom_model_data=").append(getCustomModelData());
        }
        if (modelData != null && !modelData.colors.isEmpty()) {
            b.append(" colours=").append(modelData.colors.stream()
                    .map(c -> String.format("#%06x", c.asRGB())).toList());
        }
        if (itemModel != null) {
            b.append(" item_model=").append(itemModel);
        }
        if (displayName != null) {
            b.append(" name=\"").append(displayName).append('"');
        }
        if (lore != null) {
            b.append(" lore=").append(lore);
        }
        if (!data.isEmpty()) {
            b.append(" data=").append(data);
        }
        return b.toString().trim();
    }

    /** The custom model data component. */
    static final class Component implements CustomModelDataComponent {
        private List<Float> floats;
        private List<Boolean> flags;
        private List<String> strings;
        private List<Color> colors;

        Component(List<Float> floats, List<Boolean> flags, List<String> strings, List<Color> colors) {
            this.floats = List.copyOf(floats);
            this.flags = List.copyOf(flags);
            this.strings = List.copyOf(strings);
            this.colors = List.copyOf(colors);
        }

        Component copy() {
            return new Component(floats, flags, strings, colors);
        }

        @Override
        public List<Float> getFloats() {
            return floats;
        }

        @Override
        public void setFloats(List<Float> floats) {
            this.floats = List.copyOf(floats);
        }

        @Override
        public List<Boolean> getFlags() {
            return flags;
        }

        @Override
        public void setFlags(List<Boolean> flags) {
            this.flags = List.copyOf(flags);
        }

        @Override
        public List<String> getStrings() {
            return strings;
        }

        @Override
        public void setStrings(List<String> strings) {
            this.strings = List.copyOf(strings);
        }

        @Override
        public List<Color> getColors() {
            return colors;
        }

        @Override
        public void setColors(List<Color> colors) {
            this.colors = List.copyOf(colors);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Component c && c.floats.equals(floats) && c.flags.equals(flags)
                    && c.strings.equals(strings) && c.colors.equals(colors);
        }

        @Override
        public int hashCode() {
            return Objects.hash(floats, flags, strings, colors);
        }
    }
}
