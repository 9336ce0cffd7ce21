// Stand-in of the Paper server, written for this project (not Paper's source).
package cn.alnetec.standin;

import io.papermc.paper.event.player.PlayerItemFrameChangeEvent;
import io.papermc.paper.event.player.PlayerItemFrameChangeEvent.ItemFrameChangeAction;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityRemoveEvent.Cause;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent.RemoveCause;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs one plug-in on a fresh stand-in server with one player, Steve, standing at (0.5, 64, 0.5) and facing south,
 * towards the wall plane z = 3. Every verb does its world work on the server thread and waits for it.
 */
public final class Host implements AutoCloseable {
    /** Wall frame (c, r) sits in block (X0 - c, Y0 + r, Z0), facing north towards Steve. */
    public static final int X0 = 0, Y0 = 64, Z0 = 3;

    private final Path pluginPath;
    private final Path dataFolder;
    private final StandinServer server = new StandinServer();
    private final StandinPlayer steve;
    private final ConsoleSender console;
    private final Bank bank = new Bank();
    private final List<PluginLoader> loaders = new ArrayList<>();
    private volatile JavaPlugin plugin;
    private boolean closed;

    public Host(Path plugin, Path dataFolder) { this(plugin, dataFolder, null); }

    /** echo, if given, receives "[Steve] text" and "[console] text" as messages arrive. */
    public Host(Path plugin, Path dataFolder, Consumer<String> echo) {
        this.pluginPath = plugin.toAbsolutePath();
        this.dataFolder = dataFolder.toAbsolutePath();
        Bukkit.setServer(server);
        steve = new StandinPlayer(server, "Steve", new Location(server.world, 0.5, Y0, 0.5), echo);
        console = new ConsoleSender(echo);
        server.plugins.add(bank.vault);
        server.services.register(Economy.class, bank, bank.vault, ServicePriority.Normal);
        onMain(() -> {
            start();
            server.players.add(steve);
            server.world.spawn(steve);
            join();
        });
    }

    private void start() {
        plugin = server.plugins.load(pluginPath, dataFolder.toFile(), loaders);
        if (plugin != null) server.plugins.enable(plugin);
    }

    private void join() { server.callEvent(new PlayerJoinEvent(steve, "Steve joined the game")); }

    public Player steve() { return steve; }

    public Plugin plugin() {
        JavaPlugin current = plugin;
        return current != null && current.isEnabled() ? current : null;
    }

    public List<String> messages() {
        synchronized (steve.messages) {
            return new ArrayList<>(steve.messages);
        }
    }

    public List<String> consoleMessages() {
        synchronized (console.messages) {
            return new ArrayList<>(console.messages);
        }
    }

    public void command(String line) { onMain(() -> server.plugins.dispatch(steve, line)); }
    public void consoleCommand(String line) { onMain(() -> server.plugins.dispatch(console, line)); }
    public List<String> tab(String line) { return onMain(() -> server.plugins.tab(steve, line)); }
    public void op(boolean op) { steve.op = op; }
    public void money(double balance) { bank.set(steve.getUniqueId(), balance); }
    public double balance() { return bank.getBalance(steve); }
    public void slot(int slot) { onMain(() -> steve.inventory.setHeldItemSlot(slot)); }

    public void wall(int columns, int rows, boolean glow) {
        onMain(() -> {
            for (int c = 0; c < columns; c++)
                for (int r = 0; r < rows; r++)
                    if (findFrame(c, r) == null)
                        server.world.spawn(glow ? new Entities.GlowFrame(server, X0 - c, Y0 + r, Z0, BlockFace.NORTH)
                                : new Entities.Frame(server, X0 - c, Y0 + r, Z0, BlockFace.NORTH));
        });
    }

    public ItemFrame frame(int c, int r) { return onMain(() -> findFrame(c, r)); }

    private Entities.Frame findFrame(int c, int r) {
        for (Entities.Base e : server.world.entities) {
            Location at = e.getLocation();
            if (e instanceof Entities.Frame f && f.isValid() && f.getFacing() == BlockFace.NORTH && at.getBlockX() == X0 - c
                    && at.getBlockY() == Y0 + r && at.getBlockZ() == Z0) return f;
        }
        return null;
    }

    private Entities.Frame requireFrame(int c, int r) {
        Entities.Frame frame = findFrame(c, r);
        if (frame == null) throw new IllegalArgumentException("No item frame at " + c + " " + r);
        return frame;
    }

    /** Right-click with the main hand; vanilla then puts one held item into an empty frame. */
    public void use(int c, int r) {
        onMain(() -> {
            Entities.Frame frame = requireFrame(c, r);
            PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(steve, frame, EquipmentSlot.HAND);
            server.callEvent(event);
            ItemStack hand = steve.inventory.getItemInMainHand();
            // An occupied frame is left unchanged here, whereas vanilla rotates its item on
            // right-click and Paper fires PlayerItemFrameChangeEvent with the ROTATE action.
            if (event.isCancelled() || !frame.getItem().getType().isAir() || hand.getType().isAir()) return;
            ItemStack one = hand.clone();
            one.setAmount(1);
            PlayerItemFrameChangeEvent change = new PlayerItemFrameChangeEvent(steve, frame, one, ItemFrameChangeAction.PLACE);
            server.callEvent(change);
            if (change.isCancelled()) return;
            frame.setItem(change.getItemStack());
            if (steve.gameMode != GameMode.CREATIVE) {
                ItemStack rest = hand.clone();
                rest.setAmount(hand.getAmount() - 1);
                steve.inventory.setItemInMainHand(rest);
            }
        });
    }

    /** Steve breaks the frame: its item and the frame item drop, the frame goes. */
    public void breakFrame(int c, int r) {
        onMain(() -> {
            Entities.Frame frame = requireFrame(c, r);
            HangingBreakByEntityEvent event = new HangingBreakByEntityEvent(frame, steve, RemoveCause.ENTITY);
            server.callEvent(event);
            if (event.isCancelled() || !frame.isValid()) return;
            ItemStack item = frame.getItem();
            if (!item.getType().isAir()) server.world.dropItemNaturally(frame.getLocation(), item);
            // The frame item always drops in this stub, even in creative mode, where vanilla drops
            // nothing.
            server.world.dropItemNaturally(frame.getLocation(),
                    new ItemStack(frame instanceof Entities.GlowFrame ? Material.GLOW_ITEM_FRAME : Material.ITEM_FRAME));
            frame.remove(Cause.DEATH);
        });
    }

    /** Steve punches the frame: its item pops out. */
    public void hit(int c, int r) {
        onMain(() -> {
            Entities.Frame frame = requireFrame(c, r);
            EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(steve, frame, DamageCause.ENTITY_ATTACK, 1.0);
            server.callEvent(event);
            ItemStack item = frame.getItem();
            // Only the damage event is fired here; Paper also fires PlayerItemFrameChangeEvent
            // with the REMOVE action when a player punches an item out of a frame.
            if (event.isCancelled() || !frame.isValid() || item.getType().isAir()) return;
            server.world.dropItemNaturally(frame.getLocation(), item);
            frame.setItem(null);
        });
    }

    public List<Item> droppedItems() {
        return onMain(() -> {
            List<Item> items = new ArrayList<>();
            for (Entities.Base e : server.world.entities) if (e instanceof Entities.Dropped d && d.isValid()) items.add(d);
            return items;
        });
    }

    public void pickup() {
        onMain(() -> {
            for (Item item : droppedItems()) {
                // Items go straight into the inventory with no pickup event, while Paper fires
                // EntityPickupItemEvent, so listeners cannot cancel a pickup in this stub.
                ItemStack left = steve.inventory.addItem(item.getItemStack()).get(0);
                if (left == null) ((Entities.Dropped) item).remove(Cause.PICKUP);
                else item.setItemStack(left);
            }
        });
    }

    public void drop() {
        onMain(() -> {
            ItemStack hand = steve.inventory.getItemInMainHand().clone();
            if (hand.getType().isAir()) return;
            // No PlayerDropItemEvent is fired before the item leaves the hand, unlike Paper, so a
            // drop cannot be cancelled here.
            steve.inventory.setItemInMainHand(null);
            server.world.dropItemNaturally(steve.getLocation().add(0, 1.3, 1), hand);
        });
    }

    public void destroy(String cause) {
        Cause reason = Cause.valueOf(cause);
        onMain(() -> {
            for (Item item : droppedItems()) ((Entities.Dropped) item).remove(reason);
        });
    }

    private ItemStack held() {
        ItemStack hand = steve.inventory.getItemInMainHand();
        return hand.getType().isAir() ? null : new ItemStack(hand);
    }

    /** A crafting table with [held copy, MAP] in its grid; true when the craft was cancelled. */
    public boolean craft() {
        return onMain(() -> {
            Inventories.CraftInv table = new Inventories.CraftInv(InventoryType.WORKBENCH, null);
            table.setItem(1, held());
            table.setItem(2, new ItemStack(Material.MAP));
            CraftItemEvent event = new CraftItemEvent(new Inventories.View(table, steve.inventory, steve, InventoryType.WORKBENCH), 0);
            server.callEvent(event);
            return event.isCancelled();
        });
    }

    /** A click on a cartography table's result slot with [held copy, MAP]; true when cancelled. */
    public boolean cartography() {
        return onMain(() -> {
            Inventories.Inv table = new Inventories.Inv(InventoryType.CARTOGRAPHY, 3, null);
            table.setItem(0, held());
            table.setItem(1, new ItemStack(Material.MAP));
            InventoryClickEvent event = new InventoryClickEvent(new Inventories.View(table, steve.inventory, steve, InventoryType.CARTOGRAPHY), 2);
            server.callEvent(event);
            return event.isCancelled();
        });
    }

    public void openInventory() {
        onMain(() -> server.callEvent(new InventoryOpenEvent(new Inventories.View(
                new Inventories.CraftInv(InventoryType.CRAFTING, steve), steve.inventory, steve, InventoryType.CRAFTING))));
    }

    public BufferedImage renderHand(long timeoutMillis) { return render(() -> steve.inventory.getItemInMainHand(), timeoutMillis); }

    public BufferedImage render(int c, int r, long timeoutMillis) {
        return render(() -> {
            Entities.Frame frame = findFrame(c, r);
            return frame == null ? null : frame.getItem();
        }, timeoutMillis);
    }

    /** Renders the item's map view for Steve until a pixel is drawn or the time is up; null if nothing was drawn or no map. */
    private BufferedImage render(Callable<ItemStack> item, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            BufferedImage[] drawn = new BufferedImage[1];
            boolean map = onMain(() -> {
                ItemStack stack = item.call();
                if (stack == null || !(stack.getItemMeta() instanceof MapMeta meta) || !(meta.getMapView() instanceof Maps.View view))
                    return false;
                drawn[0] = view.render(server, steve);
                return true;
            });
            if (!map) return null;
            for (int x = 0; x < 128; x++)
                for (int y = 0; y < 128; y++) if ((drawn[0].getRGB(x, y) >>> 24) != 0) return drawn[0];
            if (System.currentTimeMillis() >= end) return null;
            waitMs(50);
        }
    }

    /** Disables the plug-in and enables a fresh copy from a new class loader; Steve joins again. */
    public void restart() {
        onMain(() -> {
            if (plugin != null) server.plugins.disablePlugin(plugin);
            start();
            join();
        });
    }

    public <T> T onMain(Callable<T> action) { return server.onMain(action); }

    public void onMain(Runnable action) {
        server.onMain(() -> {
            action.run();
            return null;
        });
    }

    /** Polls off the server thread until the condition holds or the time is up. */
    public boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            waitMs(10);
        }
    }

    public void waitMs(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(interrupted);
        }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        try {
            if (plugin != null) onMain(() -> server.plugins.disablePlugin(plugin));
        } finally {
            server.stop();
            for (PluginLoader loader : loaders) {
                try {
                    loader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
