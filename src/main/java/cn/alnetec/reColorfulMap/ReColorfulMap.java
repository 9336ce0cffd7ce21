/*
 * Plug-in entry point that builds the shared objects on enable and stops them on disable. onEnable
 * keeps a fixed order: configuration and language texts first, then the map storage, view registry
 * and generation service, where an IOException disables the plug-in. Only after that come the copy
 * and wall services, the optional Vault economy, the event listeners and the two commands. Other
 * classes reach these objects through the static instance and its getters.
 */
package cn.alnetec.reColorfulMap;

import cn.alnetec.reColorfulMap.commands.MapManage;
import cn.alnetec.reColorfulMap.commands.ToMapCommand;
import cn.alnetec.reColorfulMap.events.ImageMapEvent;
import cn.alnetec.reColorfulMap.events.MapBindingEvent;
import cn.alnetec.reColorfulMap.events.MapCopyEvent;
import cn.alnetec.reColorfulMap.events.MapDestructionEvent;
import cn.alnetec.reColorfulMap.services.ArtworkCopyService;
import cn.alnetec.reColorfulMap.services.ArtworkWallService;
import cn.alnetec.reColorfulMap.services.GenerationService;
import cn.alnetec.reColorfulMap.storage.MapStorage;
import cn.alnetec.reColorfulMap.utils.VaultConnect.VaultConnect;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Starts the plug-in's storage, services, listeners and commands, and stops them again. */
public final class ReColorfulMap extends JavaPlugin {
    /**
     * Set as the first step of onEnable, so code that calls getInstance while the plug-in is still
     * enabling already finds it.
     */
    private static ReColorfulMap instance;

    private MapStorage mapStorage;
    private MapViewRegistry mapViewRegistry;
    private GenerationService generationService;
    private ArtworkCopyService artworkCopyService;
    private ArtworkWallService artworkWallService;

    public static ReColorfulMap getInstance() { return instance; }

    public MapStorage getMapStorage() { return mapStorage; }

    public MapViewRegistry getMapViewRegistry() { return mapViewRegistry; }

    public GenerationService getGenerationService() { return generationService; }

    public ArtworkCopyService getArtworkCopyService() { return artworkCopyService; }

    public ArtworkWallService getArtworkWallService() { return artworkWallService; }

    @Override
    public void onEnable() {
        instance = this;
        try {
            // saveDefaultConfig writes config.yml only when it is absent. reloadConfig then reads
            // the file from disk, so the snapshot reflects its current contents.
            saveDefaultConfig();
            reloadConfig();
            Configuration.load(getConfig());
            Language.load(new File(getDataFolder(), "language.yml"));
            mapStorage = new MapStorage(getDataFolder().toPath());
            // Leftover temporary files are removed before the services that write into this
            // storage are created.
            mapStorage.cleanTemporaryFiles();
            mapViewRegistry = new MapViewRegistry(mapStorage);
            // The worker and queue limits come from the snapshot loaded above, so
            // Configuration.load must run before this line.
            generationService = new GenerationService(mapStorage, getDataFolder().toPath(),
                    Configuration.snapshot().generation());
        } catch (IOException failure) {
            getLogger().log(Level.SEVERE, "Cannot open the map storage or delivery receipts; disabling ReColorfulMap", failure);
            getServer().getPluginManager().disablePlugin(this);
            // Returning here skips the listeners and commands entirely. The copy and wall services
            // are never created either.
            return;
        }
        artworkCopyService = new ArtworkCopyService(this);
        artworkWallService = new ArtworkWallService(this);
        // When the economy is off in config.yml, VaultConnect.instance is left as it was.
        if (Configuration.snapshot().economy().enable()) VaultConnect.instance = new VaultConnect(getServer());

        PluginManager plugins = getServer().getPluginManager();
        MapBindingEvent binding = new MapBindingEvent(this);
        plugins.registerEvents(binding, this);
        binding.bootstrap();
        plugins.registerEvents(new MapCopyEvent(), this);
        plugins.registerEvents(new ImageMapEvent(this), this);
        new MapDestructionEvent(this).register();

        getCommand("tomap").setExecutor(new ToMapCommand());
        getCommand("mapmanage").setExecutor(new MapManage());
    }

    @Override
    public void onDisable() {
        // Each field is checked for null because onEnable can return before some of them are
        // assigned.
        if (generationService != null) generationService.close();
        if (artworkCopyService != null) artworkCopyService.close();
        if (artworkWallService != null) artworkWallService.close();
        if (mapViewRegistry != null) mapViewRegistry.clear();
    }
}
