// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_ENTITY_DROPS = new GameRule<>("doEntityDrops", Boolean.class);

    private final String name;

    private GameRule(String name, Class<T> type) {
        this.name = name;
    }

    @Override public String toString() { return "GameRule{" + name + "}"; }
}
