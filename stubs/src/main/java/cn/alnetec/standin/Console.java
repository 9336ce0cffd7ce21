// Stand-in of the Paper server, written for this project (not Paper's source).
package cn.alnetec.standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.persistence.PersistentDataType;

/** java -jar paper-standin.jar PLUGIN_JAR DATA_FOLDER, then one verb a line on standard input. */
public final class Console {
    private static final NamespacedKey IMAGE_PATH = new NamespacedKey("re_colorful_map", "image_path");
    private static final String HELP = "verbs: /cmd args | console /cmd args | tab /cmd args | op | deop | money N | slot N | inv"
            + " | wall C R [glow] | frames | use C R | break C R | hit C R | pickup | drop | destroy CAUSE | craft"
            + " | cartography | render hand FILE | render C R FILE | restart | wait MS | quit";

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -jar paper-standin.jar <plugin jar> <data folder>");
            System.exit(2);
        }
        try (Host host = new Host(Path.of(args[0]), Path.of(args[1]), System.out::println)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.stripLeading();
                if (line.isBlank()) continue;
                if (line.strip().equals("quit")) break;
                try {
                    run(host, line);
                } catch (RuntimeException failure) {
                    System.out.println("! " + failure);
                }
            }
        }
        System.exit(0);
    }

    private static void run(Host host, String line) throws RuntimeException {
        String[] w = line.strip().split("\\s+");
        if (line.startsWith("/")) {
            host.command(line);
            return;
        }
        switch (w[0]) {
            case "console" -> host.consoleCommand(line.substring(7).stripLeading());
            case "tab" -> System.out.println("completions: " + host.tab(line.substring(3).stripLeading()));
            case "op", "deop" -> host.op(w[0].equals("op"));
            case "money" -> host.money(Double.parseDouble(w[1]));
            case "slot" -> host.slot(Integer.parseInt(w[1]));
            case "inv" -> {
                host.openInventory();
                ItemStack[] contents = host.onMain(() -> host.steve().getInventory().getContents());
                for (int i = 0; i < contents.length; i++)
                    if (contents[i] != null) System.out.println("slot " + i + ": " + describe(contents[i]));
                System.out.println("balance " + host.balance());
            }
            case "wall" -> host.wall(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w.length > 3 && w[3].equals("glow"));
            case "frames" -> host.onMain(() -> {
                for (int c = 0; c < 64; c++)
                    for (int r = 0; r < 64; r++) {
                        ItemFrame frame = host.frame(c, r);
                        if (frame != null) System.out.println("frame " + c + " " + r + ": " + describe(frame.getItem()));
                    }
            });
            case "use" -> host.use(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            case "break" -> host.breakFrame(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            case "hit" -> host.hit(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            case "pickup" -> host.pickup();
            case "drop" -> host.drop();
            case "destroy" -> host.destroy(w[1]);
            case "craft" -> System.out.println("craft " + (host.craft() ? "cancelled" : "allowed"));
            case "cartography" -> System.out.println("cartography " + (host.cartography() ? "cancelled" : "allowed"));
            case "render" -> {
                boolean hand = w[1].equals("hand");
                String file = hand ? w[2] : w[3];
                BufferedImage image = hand ? host.renderHand(5000) : host.render(Integer.parseInt(w[1]), Integer.parseInt(w[2]), 5000);
                if (image == null) {
                    System.out.println("nothing drawn");
                    return;
                }
                try {
                    ImageIO.write(image, "png", new File(file));
                } catch (IOException failure) {
                    throw new IllegalStateException(failure);
                }
                System.out.println("wrote " + file + " (" + image.getWidth() + "x" + image.getHeight() + ")");
            }
            case "restart" -> host.restart();
            case "wait" -> host.waitMs(Long.parseLong(w[1]));
            default -> System.out.println(HELP);
        }
    }

    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.getPersistentDataContainer().has(IMAGE_PATH, PersistentDataType.STRING))
            text.append(" image_path=").append(meta.getPersistentDataContainer().get(IMAGE_PATH, PersistentDataType.STRING));
        if (meta instanceof MapMeta map && map.hasMapView()) text.append(" map=").append(map.getMapView().getId());
        return text.toString();
    }
}
