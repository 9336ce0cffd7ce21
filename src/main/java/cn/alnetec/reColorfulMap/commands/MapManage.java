/*
 * Handles the map management command and its tab completion, routing each sub-command to the
 * generation service, the copy command or the administrator tools. Every use needs the manage
 * permission. Inspect, recover and resolve also need the admin permission and may come from the
 * console, while every other sub-command needs a player. Artwork arguments go through a strict
 * UUID parser; its failure, like any other exception thrown in a sub-command, is caught in one
 * place and reported with the operation failed text. The resolve result arrives through a
 * callback, and its reply is sent from a scheduled task.
 */
package cn.alnetec.reColorfulMap.commands;

import cn.alnetec.reColorfulMap.Language;
import cn.alnetec.reColorfulMap.ReColorfulMap;
import cn.alnetec.reColorfulMap.services.GenerationService;
import cn.alnetec.reColorfulMap.storage.PendingDeliveryStore;
import cn.alnetec.reColorfulMap.utils.Notification;
import cn.alnetec.reColorfulMap.utils.Scheduler;
import cn.alnetec.reColorfulMap.utils.configuration.ConfigurationPart;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class MapManage implements TabExecutor {

    /**
     * Configurable reply texts. The %s and %.2f placeholders must stay in the order of the
     * arguments passed with them; pendingEntry, for example, takes the artwork, then the state
     * text, then the price.
     */
    public static class MapManageText extends ConfigurationPart {
        public String usage = "Usage: /mapmanage copy|status|cancel|list|claim <artwork UUID>";
        public String adminUsage = "Admin: /mapmanage inspect <UUID> | recover <UUID> <online player> confirm | resolve <UUID> <pending|delivered|paid|unpaid|refunded> confirm";
        public String noPermission = "You do not have permission to use this operation.";

        public String idle = "No image is currently being generated.";
        public String queued = "Your image is waiting for an available processing slot.";
        public String running = "Your image is being generated.";
        public String cancelling = "Your generation task is stopping.";
        public String cancelled = "Cancellation requested. If the image was already saved, you can find it with /mapmanage list.";

        public String empty = "You have no maps waiting for delivery.";
        public String pendingEntry = "%s — %s; creation price: %.2f. Use /mapmanage claim <UUID>.";
        public String ready = "Ready to claim";
        public String review = "Awaiting administrator review";
        public String notOwned = "No map waiting for delivery was found with this UUID in your account.";
        public String notFound = "No delivery record was found for this UUID.";
        public String alreadyDelivered = "This map has already been delivered. It cannot be claimed again.";
        public String needsReview = "The previous delivery could not be confirmed. Ask an administrator to check artwork %s before it can be claimed again.";
        public String claimInProgress = "This map is already being prepared for delivery.";
        public String insufficientFunds = "Creating this map costs %.2f. Your balance is too low; the image was saved as %s for later claiming.";
        public String deliveryUncertain = "The map could not be delivered. Its image was kept; ask an administrator to check delivery before trying again.";
        public String economyUnavailable = "The economy service is unavailable. Your saved map can be claimed later.";
        public String invalidUuid = "Please enter a valid artwork UUID.";
        public String playerOffline = "The recipient must be online.";
        public String recoveryScheduled = "Recovery was requested for the original owner. Check the recipient's delivery result.";
        public String inspectEntry = "Artwork %s; owner %s; delivery %s; payment %s; quoted price %.2f.";
        public String inspectMissing = "No receipt exists for %s. Recovery requires first checking that no usable item or placed copy remains.";
        public String resolved = "Delivery record updated. This does not transfer items or money.";
        public String resolvePaymentFirst = "First confirm the economy transaction and resolve it as paid, unpaid or refunded.";
        public String invalidResolution = "This payment resolution does not apply to the current record.";
        public String operationFailed = "Map management failed: %s";
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Checked before anything else, so without the manage permission even the admin
        // sub-commands are refused.
        if (!sender.hasPermission("recolorfulmap.manage")) {
            Notification.error(sender, Language.mapManage.noPermission);
            return true;
        }
        GenerationService service = ReColorfulMap.getInstance().getGenerationService();
        // With no arguments the command defaults to list. The name is lower-cased with the root
        // locale, so COPY and copy behave the same.
        String operation = args.length == 0 ? "list" : args[0].toLowerCase(Locale.ROOT);
        // Admin sub-commands are checked for the admin permission here, and they skip the
        // player-only rule below so the console can run them.
        boolean admin = Set.of("inspect", "recover", "resolve").contains(operation);
        if (admin && !sender.hasPermission("recolorfulmap.admin")) {
            Notification.error(sender, Language.mapManage.noPermission);
            return true;
        }
        if (!admin && !(sender instanceof Player)) {
            Notification.error(sender, Language.toMapCommand.playerOnly);
            return true;
        }
        try {
            switch (operation) {
                // The copy permission is required on top of the manage permission, and any extra
                // argument shows the copy usage instead of copying.
                case "copy" -> {
                    if (!sender.hasPermission("recolorfulmap.copy")) {
                        Notification.error(sender, Language.mapManage.noPermission);
                        break;
                    }
                    if (args.length != 1) {
                        Notification.info(sender, Language.mapCopy.usage);
                        break;
                    }
                    CopyMap.copy((Player) sender, ReColorfulMap.getInstance().getArtworkCopyService());
                }
                // Status and cancel act on the sender's own UUID; cancel replies with the idle
                // text when the service returns false.
                case "status" -> Notification.info(sender, service.status(((Player) sender).getUniqueId()));
                case "cancel" -> Notification.info(sender, service.cancel(((Player) sender).getUniqueId()) ? Language.mapManage.cancelled : Language.mapManage.idle);
                case "list" -> {
                    List<PendingDeliveryStore.Entry> pending = service.pending(((Player) sender).getUniqueId());
                    if (pending.isEmpty()) Notification.info(sender, Language.mapManage.empty);
                    for (PendingDeliveryStore.Entry entry : pending) {
                        // Each pending entry shows its artwork, whether it awaits review or can be
                        // claimed, and the price, which is shown as 0.00 once the payment is PAID.
                        Notification.info(
                                sender,
                                Language.mapManage.pendingEntry,
                                entry.artwork(),
                                entry.uncertain() ? Language.mapManage.review : Language.mapManage.ready,
                                entry.payment() == PendingDeliveryStore.Payment.PAID ? 0.0 : entry.amount()
                        );
                    }
                }
                case "claim" -> {
                    if (args.length != 2) {
                        Notification.info(sender, Language.mapManage.usage);
                        break;
                    }
                    // An invalid UUID throws out of uuid and is reported by the catch below with
                    // the invalid UUID text.
                    service.claim((Player) sender, uuid(args[1]));
                }
                case "inspect" -> {
                    if (args.length != 2) {
                        Notification.info(sender, Language.mapManage.adminUsage);
                        break;
                    }
                    UUID artwork = uuid(args[1]);
                    // A missing receipt is reported with the artwork UUID as information, not as
                    // an error.
                    Optional<PendingDeliveryStore.Entry> entry = service.inspect(artwork);
                    if (entry.isEmpty()) {
                        Notification.info(sender, Language.mapManage.inspectMissing, artwork);
                        break;
                    }
                    PendingDeliveryStore.Entry value = entry.get();
                    Notification.info(sender, Language.mapManage.inspectEntry, value.artwork(), value.owner(), value.delivery(), value.payment(), value.amount());
                }
                case "recover" -> {
                    // Recover and resolve both need exactly four arguments ending in the literal,
                    // case-sensitive word confirm; anything else only shows the admin usage.
                    if (args.length != 4 || !"confirm".equals(args[3])) {
                        Notification.info(sender, Language.mapManage.adminUsage);
                        break;
                    }
                    UUID artwork = uuid(args[1]);
                    // The recipient is looked up by exact name among online players; an offline or
                    // misspelt name gives null.
                    Player owner = Bukkit.getPlayerExact(args[2]);
                    if (owner == null) {
                        Notification.error(sender, Language.mapManage.playerOffline);
                        break;
                    }
                    // Recovery runs as a task for the recipient, so the sender is told only that
                    // it was scheduled, not how it turned out; the second runnable is empty.
                    Scheduler.runTask(owner, () -> service.recover(owner, artwork), () -> {
                    });
                    Notification.info(sender, Language.mapManage.recoveryScheduled);
                }
                case "resolve" -> {
                    if (args.length != 4 || !"confirm".equals(args[3])) {
                        Notification.info(sender, Language.mapManage.adminUsage);
                        break;
                    }
                    // The resolution word is lower-cased with the root locale, and the callback
                    // receives null as its failure on success.
                    service.resolve(uuid(args[1]), args[2].toLowerCase(Locale.ROOT), failure -> {
                        Runnable response = () -> {
                            if (failure == null) {
                                Notification.info(sender, Language.mapManage.resolved);
                            } else {
                                Notification.error(sender, Language.mapManage.operationFailed, failure.getMessage());
                            }
                        };
                        // A player sender gets the reply on a task scheduled for that player; the
                        // console gets it through the plain scheduler.
                        if (sender instanceof Player player) {
                            Scheduler.runTask(player, response, () -> {
                            });
                        } else {
                            Scheduler.runTask(response);
                        }
                    });
                }
                // Unknown sub-commands show the player usage line.
                default -> Notification.info(sender, Language.mapManage.usage);
            }
        } catch (Exception failure) {
            Notification.error(sender, Language.mapManage.operationFailed, failure.getMessage());
        }
        // Always returns true, so Bukkit never prints the command's registered usage string.
        return true;
    }

    /**
     * Parses an artwork UUID and rejects any input that does not match, ignoring case, the
     * canonical text of the parsed value.
     */
    private static UUID uuid(String input) {
        try {
            UUID value = UUID.fromString(input);
            // UUID.fromString accepts shortened groups such as 1-2-3-4-5, which prints as
            // 00000001-0002-0003-0004-000000000005 and is therefore rejected; upper-case hex
            // digits still pass.
            if (!value.toString().equalsIgnoreCase(input)) {
                throw new IllegalArgumentException();
            }
            return value;
        } catch (IllegalArgumentException failure) {
            throw new IllegalArgumentException(Language.mapManage.invalidUuid);
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // For the first argument, offers the four player sub-commands, plus copy and the admin
        // sub-commands only where the sender is permitted. The typed prefix is lower-cased before
        // matching.
        if (args.length == 1) {
            List<String> values = new ArrayList<>(List.of("status", "cancel", "list", "claim"));
            if (sender.hasPermission("recolorfulmap.copy")) values.add("copy");
            if (sender.hasPermission("recolorfulmap.admin")) values.addAll(List.of("inspect", "recover", "resolve"));
            return values.stream().filter(value -> value.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        // For the second argument of claim, suggests only the player's pending artworks that are
        // not awaiting review, matched by a case-sensitive prefix against the lower-case UUID
        // text.
        if (args.length == 2 && args[0].equalsIgnoreCase("claim") && sender instanceof Player player) {
            return ReColorfulMap.getInstance().getGenerationService().pending(player.getUniqueId()).stream()
                    .filter(entry -> !entry.uncertain())
                    .map(entry -> entry.artwork().toString())
                    .filter(value -> value.startsWith(args[1]))
                    .toList();
        }
        // For the third argument of resolve, lists the accepted resolution words; the UUID
        // argument before it gets no suggestions.
        if (args.length == 3 && args[0].equalsIgnoreCase("resolve") && sender.hasPermission("recolorfulmap.admin")) {
            return List.of("pending", "delivered", "paid", "unpaid", "refunded");
        }
        // The fourth argument of recover or resolve suggests only the confirmation word.
        if (args.length == 4 && Set.of("recover", "resolve").contains(args[0].toLowerCase(Locale.ROOT)) && sender.hasPermission("recolorfulmap.admin")) {
            return List.of("confirm");
        }
        // An empty list gives no suggestions at all, including for the player-name argument of
        // recover.
        return List.of();
    }
}
