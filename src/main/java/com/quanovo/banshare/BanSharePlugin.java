/*
 * Checks each joining player's UUID against a shared ban registry during async pre-login and
 * denies entry once the reported count reaches a configured minimum. Staff use commands to check,
 * report or withdraw bans, and to reload the configuration. The validated configuration and its
 * client live in one volatile Settings snapshot, which each handler reads once. A single semaphore
 * caps concurrent registry calls from logins and commands together, and onEnable must load valid
 * settings before the listener is registered.
 */
package com.quanovo.banshare;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Integratie met een gedeeld banregister; checks blijven buiten de serverthread. */
public final class BanSharePlugin extends JavaPlugin implements Listener {
  /**
   * Immutable snapshot, so a reload swaps client, threshold and messages together and a running
   * check never sees a mix of old and new values.
   */
  private record Settings(BanShareClient client, int minimum, boolean failOpen, String blocked,
      String unavailable) {}
  private volatile Settings settings;
  /**
   * The 24 permits are shared by login checks and commands, and each caller uses tryAcquire, so an
   * overloaded registry is never waited on.
   */
  private final Semaphore requests = new Semaphore(24);
  /**
   * Time of the last logged warning, used to limit failure warnings to about one per minute.
   */
  private final AtomicLong lastWarning = new AtomicLong();

  @Override public void onEnable() {
    saveDefaultConfig();
    if (!loadSettings()) {
      getLogger().severe("BanShare start niet: controleer HTTPS-URL, api-token, max-bans en timeout-ms. Geen instellingen of tokens worden gelogd.");
      getServer().getPluginManager().disablePlugin(this);
      return;
    }
    getServer().getPluginManager().registerEvents(this, this);
    getLogger().info("BanShare actief; UUID-controles lopen buiten de hoofdthread.");
  }

  /**
   * Returns false on any invalid value or runtime exception, leaving the current settings
   * untouched; reload relies on this to keep the previous configuration.
   */
  private boolean loadSettings() {
    try {
      reloadConfig();
      var uri = URI.create(getConfig().getString("api-url", ""));
      // Plain http is accepted only when explicitly allowed and the host is a loopback name or
      // address.
      boolean localHttp = getConfig().getBoolean("allow-local-http", false)
          && "http".equalsIgnoreCase(uri.getScheme())
          && List.of("localhost", "127.0.0.1", "[::1]", "::1")
              .contains(uri.getHost());
      // The URL must be a bare origin: no credentials, query, fragment, or path other than "/".
      if ((!"https".equalsIgnoreCase(uri.getScheme()) && !localHttp)
          || uri.getHost() == null || uri.getUserInfo() != null
          || uri.getRawQuery() != null || uri.getRawFragment() != null
          || (uri.getPath() != null && !uri.getPath().isEmpty()
              && !uri.getPath().equals("/"))) return false;
      String token = getConfig().getString("api-token", "");
      // The config value is the largest tolerated ban count, so the blocking threshold is one
      // higher; max-bans 2 gives minimum 3, and valid max-bans values are 0 to 99.
      int minimum = getConfig().getInt("max-bans", 2) + 1, timeout = getConfig().getInt("timeout-ms", 2000);
      if (!token.matches("[A-Za-z0-9_-]{32,160}") || minimum < 1 || minimum > 100
          || timeout < 250 || timeout > 10_000) return false;
      var previous = settings;
      settings = new Settings(new BanShareClient(uri, token, timeout), minimum,
          getConfig().getBoolean("fail-open", true),
          getConfig().getString("messages.blocked", "Toegang geweigerd: {count} serverbans (minimum {minimum})."),
          getConfig().getString("messages.unavailable", "Banregister tijdelijk niet bereikbaar."));
      // The new client is installed before the old one is closed, so settings never points to a
      // closed client.
      if (previous != null) previous.client().close();
      return true;
    } catch (RuntimeException error) {
      return false;
    }
  }

  @EventHandler(priority = EventPriority.HIGH)
  public void onPreLogin(AsyncPlayerPreLoginEvent event) {
    // Logins already refused by an earlier handler are not checked.
    if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
    var config = settings;
    // Null after onDisable; logins then pass unchecked.
    if (config == null) return;
    boolean acquired = requests.tryAcquire();
    try {
      // Routing saturation through the catch block gives it the same fail-open or fail-closed
      // handling as a registry failure.
      if (!acquired) throw new IllegalStateException("Te veel gelijktijdige controles.");
      int count = config.client().check(event.getUniqueId(), config.minimum());
      // With minimum 3, a count of 2 allows the join and 3 refuses it with the blocked message,
      // whose placeholders are filled in.
      if (count >= config.minimum()) {
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
            Component.text(config.blocked()
                .replace("{count}", Integer.toString(count))
                .replace("{minimum}", Integer.toString(config.minimum()))));
      }
    } catch (Exception error) {
      // Restores the interrupt flag after an interrupted registry call.
      if (error instanceof InterruptedException) Thread.currentThread().interrupt();
      // With fail-open true, an unchecked player is let in; otherwise they are refused with the
      // unavailable message.
      if (!config.failOpen()) event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
          Component.text(config.unavailable()));
      // Only the thread whose compareAndSet wins logs, so concurrent failures produce one warning
      // per 60 seconds.
      long now = System.currentTimeMillis(), last = lastWarning.get();
      if (now - last > 60_000L && lastWarning.compareAndSet(last, now)) getLogger().warning(
          "Banregistercontrole niet gelukt; storingsgedrag uit config.yml toegepast. Controleer bereikbaarheid en serverconfiguratie.");
    } finally {
      // Releases only a permit that was actually acquired, so the permit count never rises above
      // 24.
      if (acquired) requests.release();
    }
  }

  @Override public boolean onCommand(CommandSender sender, Command command, String label,
      String[] args) {
    if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
      if (!sender.hasPermission("banshare.reload")) { sender.sendMessage("Je hebt geen toestemming."); return true; }
      sender.sendMessage(loadSettings() ? "BanShare-configuratie herladen."
          : "Ongeldige configuratie; vorige instellingen blijven actief. Controleer config.yml.");
      return true;
    }
    // Any other subcommand, or a missing UUID, returns false so the server shows the usage text.
    if (args.length < 2 || !List.of("check", "ban", "unban").contains(args[0].toLowerCase(Locale.ROOT))) return false;
    String action = args[0].toLowerCase(Locale.ROOT);
    if (!sender.hasPermission("banshare." + action)) { sender.sendMessage("Je hebt geen toestemming."); return true; }
    UUID uuid;
    // fromString also accepts short forms such as "1-2-3-4-5"; the round-trip comparison requires
    // the full 36-character hyphenated form.
    try { uuid = UUID.fromString(args[1]); if (!uuid.toString().equalsIgnoreCase(args[1])) throw new IllegalArgumentException(); }
    catch (IllegalArgumentException error) { sender.sendMessage("Gebruik een volledige UUID met streepjes, geen spelersnaam."); return true; }
    String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";
    // A ban needs a 3 to 240 character reason with no control characters.
    if (action.equals("ban") && (reason.length() < 3 || reason.length() > 240 || reason.chars().anyMatch(c -> c < 32))) {
      sender.sendMessage("Gebruik /banshare ban <uuid> <reden van 3–240 tekens>."); return true;
    }
    var config = settings;
    // The permit is taken here on the calling thread and released in the async task's finally
    // block.
    if (config == null || !requests.tryAcquire()) { sender.sendMessage("BanShare is bezig of niet geconfigureerd. Probeer later opnieuw."); return true; }
    sender.sendMessage("BanShare-verzoek wordt verwerkt…");
    getServer().getScheduler().runTaskAsynchronously(this, () -> {
      String message;
      try {
        if (action.equals("check")) { int count = config.client().check(uuid, config.minimum());
          message = count + " verschillende serverbans; minimum " + config.minimum() + ": " + (count >= config.minimum() ? "join geweigerd." : "mag joinen."); }
        else if (action.equals("ban")) { config.client().ban(uuid, reason); message = "Ban gemeld in het gedeelde register. Voor een directe lokale blokkade gebruik je ook de gewone /ban-moderatie."; }
        else { config.client().unban(uuid); message = "Een actieve ban van deze server is ingetrokken. Bans van andere servers blijven staan."; }
      } catch (Exception error) {
        if (error instanceof InterruptedException) Thread.currentThread().interrupt();
        message = "BanShare-verzoek mislukt. Controleer bereikbaarheid en de serverconfiguratie.";
      } finally { requests.release(); }
      String result = message;
      // The reply goes back through a main-thread task and is skipped if the plugin has been
      // disabled meanwhile.
      if (isEnabled()) getServer().getScheduler().runTask(this, () -> sender.sendMessage(result));
    });
    return true;
  }

  @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias,
      String[] args) {
    // Suggests only subcommands matching the typed prefix that the sender has permission for.
    return args.length == 1 ? List.of("check", "ban", "unban", "reload").stream()
        .filter(item -> item.startsWith(args[0].toLowerCase(Locale.ROOT))
            && sender.hasPermission("banshare." + item)).toList() : List.of();
  }

  /**
   * Clears settings first so that handlers see null and stop using the client before it is closed.
   */
  @Override public void onDisable() { var config = settings; settings = null; if (config != null) config.client().close(); }
}
