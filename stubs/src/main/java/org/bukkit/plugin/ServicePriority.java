// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
