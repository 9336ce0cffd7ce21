// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit;

public enum Rotation { NONE, CLOCKWISE_45, CLOCKWISE, CLOCKWISE_135, FLIPPED, FLIPPED_45, COUNTER_CLOCKWISE, COUNTER_CLOCKWISE_45 }
