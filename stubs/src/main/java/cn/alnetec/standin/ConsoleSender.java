// Stand-in of the Paper server, written for this project (not Paper's source).
package cn.alnetec.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.command.ConsoleCommandSender;

/** The console: every permission; messages recorded. */
final class ConsoleSender implements ConsoleCommandSender {
    final List<String> messages = new ArrayList<>();
    private final Consumer<String> echo;

    ConsoleSender(Consumer<String> echo) { this.echo = echo; }

    @Override
    public void sendMessage(String message) {
        synchronized (messages) {
            messages.add(message);
        }
        if (echo != null) echo.accept("[console] " + message);
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isOp() { return true; }
}
