package cn.alnetec.reColorfulMap.utils;

import cn.alnetec.reColorfulMap.ReColorfulMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Runs tasks on Paper's entity, global region and async schedulers. */
public final class Scheduler {
    private Scheduler() {}

    /** Runs on the player's thread; retired runs instead when the player is gone before the task can run. */
    public static void runTask(Player player, Runnable task, Runnable retired) {
        if (player.getScheduler().run(ReColorfulMap.getInstance(), scheduled -> task.run(), retired) == null) {
            retired.run();
        }
    }

    public static void runTask(Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(ReColorfulMap.getInstance(), task);
    }

    public static void runTaskAsync(Runnable task) {
        Bukkit.getAsyncScheduler().runNow(ReColorfulMap.getInstance(), scheduled -> task.run());
    }
}
