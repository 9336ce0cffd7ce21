// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.inventory.meta;

import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    ItemMeta clone();
}
