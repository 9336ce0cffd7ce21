// Stand-in of the Paper server, written for this project (not Paper's source).
package cn.alnetec.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Item metas: FILLED_MAP gets a MapMeta, BUNDLE a BundleMeta, anything else a plain ItemMeta. */
public final class Metas {
    private Metas() {}

    public static ItemMeta create(Material type) {
        // Only two materials get a special meta here; Bukkit's item factory also hands out other
        // kinds, such as BookMeta for books or PotionMeta for potions.
        return switch (type) {
            case FILLED_MAP -> new MapM();
            case BUNDLE -> new BundleM();
            default -> new Base();
        };
    }

    /** A copy of meta suited to type: the same kind is cloned, another kind keeps only the data container. */
    public static ItemMeta adapt(Material type, ItemMeta meta) {
        ItemMeta fresh = create(type);
        if (fresh.getClass() == meta.getClass()) return meta.clone();
        if (fresh instanceof Base base && meta instanceof Base other) base.pdc.values.putAll(other.pdc.values);
        return fresh;
    }

    public static boolean isEmpty(ItemMeta meta) { return meta instanceof Base base && base.isEmpty(); }

    static class Base implements ItemMeta {
        Pdc pdc = new Pdc();

        boolean isEmpty() { return pdc.isEmpty(); }

        @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

        @Override
        public Base clone() {
            try {
                Base copy = (Base) super.clone();
                copy.pdc = new Pdc();
                copy.pdc.values.putAll(pdc.values);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && pdc.equals(((Base) o).pdc); }
        @Override public int hashCode() { return pdc.hashCode(); }
        @Override public String toString() { return getClass().getSimpleName() + pdc.values; }
    }

    static final class MapM extends Base implements MapMeta {
        private MapView view;

        @Override boolean isEmpty() { return super.isEmpty() && view == null; }
        @Override public boolean hasMapView() { return view != null; }
        @Override public MapView getMapView() { return view; }
        @Override public void setMapView(MapView map) { this.view = map; }
        @Override public MapM clone() { return (MapM) super.clone(); }
        @Override public boolean equals(Object o) { return super.equals(o) && ((MapM) o).view == view; }
        @Override public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(view); }
        @Override public String toString() { return super.toString() + (view == null ? "" : "#map" + view.getId()); }
    }

    static final class BundleM extends Base implements BundleMeta {
        private List<ItemStack> items = new ArrayList<>();

        @Override boolean isEmpty() { return super.isEmpty() && items.isEmpty(); }

        @Override
        public List<ItemStack> getItems() {
            List<ItemStack> copy = new ArrayList<>();
            for (ItemStack item : items) copy.add(item.clone());
            return Collections.unmodifiableList(copy);
        }

        @Override
        public void setItems(List<ItemStack> items) {
            this.items.clear();
            if (items != null) items.forEach(this::addItem);
        }

        @Override
        public void addItem(ItemStack item) {
            // Null, air or zero-amount stacks are silently skipped here, while Bukkit's
            // BundleMeta.addItem rejects a null or air item with IllegalArgumentException.
            if (!Inventories.empty(item)) items.add(new ItemStack(item));
        }

        @Override
        public BundleM clone() {
            BundleM copy = (BundleM) super.clone();
            copy.items = new ArrayList<>();
            items.forEach(copy::addItem);
            return copy;
        }

        @Override public boolean equals(Object o) { return super.equals(o) && ((BundleM) o).items.equals(items); }
        @Override public int hashCode() { return 31 * super.hashCode() + items.hashCode(); }
        @Override public String toString() { return super.toString() + items; }
    }

    /** Values are kept in their primitive form. */
    static final class Pdc implements PersistentDataContainer {
        final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(value, "value");
            values.put(key, Objects.requireNonNull(type.toPrimitive(value, getAdapterContext())));
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getPrimitiveType().isInstance(values.get(key));
        }

        @Override public boolean has(NamespacedKey key) { return values.containsKey(key); }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object value = values.get(key);
            if (value == null) return null;
            if (!type.getPrimitiveType().isInstance(value))
                throw new IllegalArgumentException("The value at " + key + " is not a " + type.getPrimitiveType().getSimpleName());
            return type.fromPrimitive(type.getPrimitiveType().cast(value), getAdapterContext());
        }

        @Override public boolean isEmpty() { return values.isEmpty(); }
        @Override public PersistentDataAdapterContext getAdapterContext() { return Pdc::new; }
        /**
         * Values are compared with their own equals, so two containers holding equal but separate
         * arrays, such as BYTE_ARRAY values, are unequal here; Paper compares the stored tag
         * contents.
         */
        @Override public boolean equals(Object o) { return o instanceof Pdc other && other.values.equals(values); }
        @Override public int hashCode() { return values.hashCode(); }
    }
}
