// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY }
