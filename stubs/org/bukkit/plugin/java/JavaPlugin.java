// Stand-in for Paper's JavaPlugin.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.logging.Logger;

import org.bukkit.command.*;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
  Server server;
  Path folder;
  boolean enabled;
  private Config config = new Config(Map.of());

  public record Config(Map<?, ?> root) {
    private Object get(String path) {
      Object value = root;
      for (String key : path.split("\\.")) value = value instanceof Map<?, ?> map ? map.get(key) : null;
      return value;
    }
    public String getString(String path, String fallback) { return Objects.toString(get(path), fallback); }
    public int getInt(String path, int fallback) { return get(path) instanceof Number value ? value.intValue() : fallback; }
    public boolean getBoolean(String path, boolean fallback) { return get(path) instanceof Boolean value ? value : fallback; }
  }

  public Server getServer() { return server; }
  public Logger getLogger() { return Logger.getLogger(getClass().getName()); }
  /**
   * Empty until reloadConfig runs; Paper's getConfig loads the file itself on first call.
   */
  public Config getConfig() { return config; }
  public boolean isEnabled() { return enabled; }
  public void onEnable() {}
  public void onDisable() {}
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return List.of(); }

  public void saveDefaultConfig() {
    try { if (Files.notExists(folder.resolve("config.yml"))) Files.copy(getClass().getResourceAsStream("/config.yml"), Files.createDirectories(folder).resolve("config.yml")); }
    catch (IOException error) { throw new UncheckedIOException(error); }
  }

  public void reloadConfig() {
    // Throws on a missing file and sets no jar defaults, unlike Paper's reloadConfig.
    try (var in = Files.newInputStream(folder.resolve("config.yml"))) { config = new Config(new Yaml().load(in) instanceof Map<?, ?> map ? map : Map.of()); }
    catch (IOException error) { throw new UncheckedIOException(error); }
  }
}
