// Stand-in for the Paper server: runs the plug-in named in plugin.yml.
package org.bukkit.plugin.java;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;

import net.kyori.adventure.text.TextComponent;
import org.bukkit.command.*;
import org.bukkit.event.*;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.yaml.snakeyaml.Yaml;

/** Also the console, which may do everything. */
public final class Server implements CommandSender {
  private final ExecutorService thread = Executors.newSingleThreadExecutor(), workers = Executors.newCachedThreadPool();
  private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();
  private final Map<?, ?> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
  public final JavaPlugin plugin;

  public Server(Path folder) throws ReflectiveOperationException {
    plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
    plugin.server = this; plugin.folder = folder; plugin.enabled = true;
    plugin.onEnable();
  }

  public static void main(String[] args) throws Exception {
    var server = new Server(Path.of("plugins", "BanShare"));
    for (var in = new Scanner(System.in); in.hasNextLine();) {
      String line = in.nextLine();
      if (line.equals("stop")) break;
      server.thread.execute(() -> server.dispatch(server, line));
    }
    server.stop();
  }

  /** Waits for running tasks, then disables the plug-in after what they scheduled. */
  public void stop() throws InterruptedException {
    thread.execute(workers::shutdown);
    workers.awaitTermination(1, TimeUnit.MINUTES);
    thread.execute(() -> disablePlugin(plugin));
    thread.shutdown();
    thread.awaitTermination(1, TimeUnit.MINUTES);
  }

  /** A line {@code login <uuid>} or {@code banshare <args>}; ending in a Tab, it asks for completions. */
  public void dispatch(CommandSender sender, String line) {
    boolean tab = line.endsWith("\t");
    String[] words = line.replace("\t", "").split(" ", tab ? -1 : 0), args = Arrays.copyOfRange(words, 1, words.length);
    if (words[0].equals("login")) { var uuid = UUID.fromString(words[1]); workers.execute(() -> sender.sendMessage(login(uuid))); }
    else if (!words[0].equals("banshare") || !plugin.isEnabled()) sender.sendMessage("Onbekend commando of uitgeschakelde plug-in.");
    else if (tab) sender.sendMessage(String.join(" ", plugin.onTabComplete(sender, new Command(), words[0], args)));
    else if (!plugin.onCommand(sender, new Command(), words[0], args))
      sender.sendMessage(String.valueOf(((Map<?, ?>) ((Map<?, ?>) description.get("commands")).get("banshare")).get("usage")));
  }

  /** Fires the pre-login event on the calling thread, as Paper's login threads do. */
  public String login(UUID uuid) {
    var event = new AsyncPlayerPreLoginEvent(uuid);
    for (var handler : handlers) try { handler.getKey().invoke(handler.getValue(), event); } catch (ReflectiveOperationException error) { error.printStackTrace(); }
    return event.getLoginResult() + (event.kickMessage() instanceof TextComponent text ? ": " + text.content() : "");
  }

  public void sendMessage(String message) { System.out.println(message); }
  public boolean hasPermission(String permission) { return true; }

  public Server getPluginManager() { return this; }
  public Server getScheduler() { return this; }
  /**
   * Returns nothing, where Paper returns a BukkitTask.
   */
  public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) { workers.execute(task); }
  public void runTask(JavaPlugin plugin, Runnable task) { thread.execute(task); }
  /**
   * Listeners stay registered and queued tasks still run; Paper's disablePlugin also unregisters
   * the plug-in's listeners and cancels its tasks.
   */
  public void disablePlugin(JavaPlugin plugin) { if (plugin.enabled) { plugin.enabled = false; plugin.onDisable(); } }

  public void registerEvents(Listener listener, JavaPlugin plugin) {
    // Every public annotated method is later called with the pre-login event, whatever its
    // parameter; Paper binds each handler to its event class and also takes non-public ones.
    for (Method method : listener.getClass().getMethods()) if (method.isAnnotationPresent(EventHandler.class)) handlers.add(Map.entry(method, listener));
    handlers.sort(Comparator.comparing(handler -> handler.getKey().getAnnotation(EventHandler.class).priority()));
  }
}
