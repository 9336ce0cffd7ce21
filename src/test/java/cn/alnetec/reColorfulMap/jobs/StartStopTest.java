/*
 * Starts the plug-in with no config.yml and checks its first run: the bundled config.yml is
 * written unchanged, language.yml holds the default texts, and the maps and deliveries folders
 * exist. It then checks that the console cannot run /tomap and that the empty default whitelist
 * refuses the local image. After that it whitelists the local server, edits one usage text and
 * restarts. The edited text must be shown, a map must be generated, and stopping the plug-in must
 * take the renderers off that map's view.
 */
package cn.alnetec.reColorfulMap.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.junit.jupiter.api.Test;

/** Job 1: start and stop. */
class StartStopTest {
    @Test
    void writesDefaultsReadsEditsBackAndDetachesRenderersOnStop() throws Exception {
        // Passing null writes no config.yml, so every setting and text below comes from the
        // plug-in's own defaults.
        try (JobHarness h = new JobHarness(null)) {
            Path language = h.data.resolve("language.yml");
            // The written file must match the bundled resource character for character.
            assertEquals(Files.readString(Path.of("src", "main", "resources", "config.yml")),
                    Files.readString(h.data.resolve("config.yml")));
            String texts = Files.readString(language);
            for (String text : new String[] {"Usage: /tomap <url> [scale]", "The image of this map is missing or damaged.",
                    "Leave one empty inventory slot", "No image is currently being generated.", "Every item frame of the wall"})
                assertTrue(texts.contains(text), text);
            assertTrue(Files.isDirectory(h.data.resolve("maps")) && Files.isDirectory(h.data.resolve("deliveries")));
            h.expectConsole("/tomap " + h.url + "img.png", "Only players can use this command.");
            h.expect("/mapmanage status", "No image is currently being generated.");
            // The default whitelist is empty and allows nothing.
            h.expect("/tomap " + h.url + "img.png", "This image address is not allowed");
            h.idle();

            // An empty extra still writes the local whitelist and the 2 x 2 frame limit; the
            // restart below reads them together with the edited language file.
            h.writeConfig("");
            Files.writeString(language, Files.readString(language).replace("/tomap <url> [scale]", "/tomap <address>"));
            h.host.restart();
            h.expect("/tomap", "Usage: /tomap <address>");
            h.generate();
            MapView view = ((MapMeta) h.item(0).getItemMeta()).getMapView();
            assertFalse(view.getRenderers().isEmpty());
            h.stop();
            // Stopping must leave the generated map's view with no renderer at all.
            assertTrue(view.getRenderers().isEmpty());
        }
    }
}
