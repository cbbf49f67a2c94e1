// Stand-in for Paper's AsyncPlayerPreLoginEvent.
package org.bukkit.event.player;

import java.util.UUID;

import net.kyori.adventure.text.Component;

public class AsyncPlayerPreLoginEvent {
  /**
   * Paper's Result also has KICK_FULL and KICK_WHITELIST.
   */
  public enum Result { ALLOWED, KICK_BANNED, KICK_OTHER }
  private final UUID uuid;
  private Result result = Result.ALLOWED;
  private Component message;

  public AsyncPlayerPreLoginEvent(UUID uuid) { this.uuid = uuid; }
  public UUID getUniqueId() { return uuid; }
  public Result getLoginResult() { return result; }
  public Component kickMessage() { return message; }
  public void disallow(Result result, Component message) { this.result = result; this.message = message; }
}
