// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, DIAMOND, PAPER, MAP, FILLED_MAP, ITEM_FRAME, GLOW_ITEM_FRAME, BUNDLE(1);

    private final int maxStack;

    Material() { this(64); }
    Material(int maxStack) { this.maxStack = maxStack; }

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public int getMaxStackSize() { return maxStack; }
}
