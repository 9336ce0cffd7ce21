/*
 * Holds one mutable text section for each command and listener as a static field, and callers read
 * these fields directly when they send messages. load reads one YAML file and hands each section
 * its own top-level key.
 */
package cn.alnetec.reColorfulMap;

import cn.alnetec.reColorfulMap.commands.MapManage;
import cn.alnetec.reColorfulMap.commands.ToMapCommand;
import cn.alnetec.reColorfulMap.events.ImageMapEvent;
import cn.alnetec.reColorfulMap.events.MapCopyEvent;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;

/** The player-facing texts; English defaults until the language file is loaded. */
public final class Language {
    /**
     * Language.load changes these objects in place through reflection and never reassigns the
     * fields, so a caller that kept a reference still sees the loaded texts.
     */
    public static ToMapCommand.ToMapText toMapCommand = new ToMapCommand.ToMapText();
    public static ImageMapItem.ImageMapItemText imageMapItem = new ImageMapItem.ImageMapItemText();
    public static MapCopyEvent.CopyText mapCopy = new MapCopyEvent.CopyText();
    public static MapManage.MapManageText mapManage = new MapManage.MapManageText();
    public static ImageMapEvent.ImageMapEventText imageMapEvent = new ImageMapEvent.ImageMapEventText();

    private Language() {}

    /** Reads the language file, adding the defaults of any text it lacks. */
    static void load(File file) throws IOException {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Each section is loaded even after an earlier one reported a missing key; with || instead
        // of |=, the later sections would be skipped once added became true.
        boolean added = toMapCommand.load(yaml, "toMapCommand");
        added |= imageMapItem.load(yaml, "imageMapItem");
        added |= mapCopy.load(yaml, "mapCopy");
        added |= mapManage.load(yaml, "mapManage");
        added |= imageMapEvent.load(yaml, "imageMapEvent");
        // The file is saved only when at least one key fell back to its default, so that key
        // appears in the file; a complete file is left untouched.
        if (added) yaml.save(file);
    }
}
