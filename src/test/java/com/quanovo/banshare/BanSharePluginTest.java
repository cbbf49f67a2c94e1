/*
 * Drives the BanShare plug-in end to end. One in-process register accepting two tokens serves all
 * tests. Each test writes config.yml into a temp folder, boots a Server stub on it and acts as the
 * command sender, reading replies from a queue. ban files bans directly under either token, so
 * each token counts as its own server.
 */
package com.quanovo.banshare;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import banregister.BanRegister;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.Server;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class BanSharePluginTest implements CommandSender {
  /**
   * The register accepts both; any other token, such as "u" repeated, gets 401.
   */
  static final String OWN = "o".repeat(32), OTHER = "p".repeat(32);
  static String url;
  @TempDir Path folder;
  Server server;
  final UUID player = UUID.randomUUID();
  final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
  Set<String> denied = Set.of();

  public void sendMessage(String message) { replies.add(message); }
  public boolean hasPermission(String permission) { return !denied.contains(permission); }

  @BeforeAll static void startRegister() throws Exception { url = "http://localhost:" + BanRegister.start(0, List.of(OWN, OTHER)).getAddress().getPort(); }
  @AfterEach void stopServer() throws Exception { server.stop(); }

  void configure(String token, int maxBans, boolean failOpen) throws Exception {
    Files.writeString(folder.resolve("config.yml"), "api-url: " + url + "\nallow-local-http: true\napi-token: " + token + "\nmax-bans: " + maxBans + "\nfail-open: " + failOpen);
  }

  boolean start(String token, int maxBans, boolean failOpen) throws Exception {
    // Stops any earlier server first, which disables its plug-in, before a new one loads the
    // rewritten config.
    if (server != null) server.stop();
    configure(token, maxBans, failOpen);
    return (server = new Server(folder)).plugin.isEnabled();
  }

  String command(String line) throws Exception {
    server.dispatch(this, "banshare " + line);
    String reply = replies.poll(5, TimeUnit.SECONDS);
    // A first reply ending in verwerkt… is treated as interim, and the next message is returned;
    // poll gives null after five seconds without one.
    return reply.endsWith("verwerkt…") ? replies.poll(5, TimeUnit.SECONDS) : reply;
  }

  void ban(String token) throws Exception { new BanShareClient(URI.create(url), token, 2000).ban(player, "vals spel"); }

  @Test void startNeedsValidConfig() throws Exception {
    assertTrue(start(OWN, 2, true));
    assertFalse(start("kort", 2, true));
  }

  @Test void loginRefusedPastMaxBansAndOnFailure() throws Exception {
    start(OWN, 1, true);
    ban(OTHER);
    assertEquals("ALLOWED", server.login(player));
    ban(OWN);
    // The second token's ban makes two distinct bans, past max-bans 1; the kick text shows minimum
    // 2, that is max-bans plus one.
    assertEquals("KICK_BANNED: Toegang geweigerd: 2 serverbans (minimum 2).", server.login(player));
    // An unknown token gets 401, so login follows fail-open: true admits the player, false kicks.
    start("u".repeat(32), 1, true);
    assertEquals("ALLOWED", server.login(player));
    start("u".repeat(32), 1, false);
    assertEquals("KICK_OTHER: Banregister tijdelijk niet bereikbaar.", server.login(player));
  }

  @Test void checkReportsCountAndVerdict() throws Exception {
    start(OWN, 2, true);
    ban(OTHER);
    assertEquals("1 verschillende serverbans; minimum 3: mag joinen.", command("check " + player));
    assertTrue(command("check 1-1-1-1-1").startsWith("Gebruik een volledige UUID"));
  }

  @Test void banIsCountedAndNeedsReason() throws Exception {
    start(OWN, 0, true);
    assertTrue(command("ban " + player + " vals spel").startsWith("Ban gemeld"));
    assertTrue(server.login(player).startsWith("KICK_BANNED"));
    assertTrue(command("ban " + player + " ab").startsWith("Gebruik /banshare ban"));
  }

  @Test void unbanWithdrawsOnlyOwnBan() throws Exception {
    start(OWN, 2, true);
    ban(OWN);
    ban(OTHER);
    // Only the ban filed under OWN, the plug-in's token, is withdrawn, so OTHER's ban leaves a
    // count of 1.
    assertTrue(command("unban " + player).startsWith("Een actieve ban"));
    assertTrue(command("check " + player).startsWith("1 verschillende"));
  }

  @Test void reloadAppliesValidConfigOnly() throws Exception {
    start(OWN, 2, true);
    ban(OTHER);
    configure(OWN, 0, true);
    assertEquals("BanShare-configuratie herladen.", command("reload"));
    configure("kort", 5, true);
    assertTrue(command("reload").startsWith("Ongeldige configuratie"));
    // The rejected config leaves max-bans 0 from the first reload in force, so the one OTHER ban
    // still kicks.
    assertTrue(server.login(player).startsWith("KICK_BANNED"));
  }

  @Test void permissionsLimitCommandsAndCompletion() throws Exception {
    start(OWN, 2, true);
    denied = Set.of("banshare.ban", "banshare.unban");
    assertEquals("Je hebt geen toestemming.", command("ban " + player + " vals spel"));
    assertEquals("check reload", command("\t"));
    assertEquals("reload", command("R\t"));
  }

  @Test void stoppedPluginChecksNoLogin() throws Exception {
    start(OWN, 0, false);
    ban(OTHER);
    // The stub keeps the listener registered, so ALLOWED despite max-bans 0 and a ban shows the
    // disabled plug-in skips checks itself.
    server.disablePlugin(server.plugin);
    assertEquals("ALLOWED", server.login(player));
  }
}
