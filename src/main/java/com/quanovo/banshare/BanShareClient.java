/*
 * Talks to the ban register over HTTP. check, ban and unban all go through send, which aims at
 * /v1/bans/ plus the player UUID and any query. It adds the shared token header and timeout. It
 * throws IOException on any non-2xx status, or once close has run.
 */
package com.quanovo.banshare;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.UUID;

final class BanShareClient {
  private final URI origin;
  private final HttpRequest.Builder request;
  // Java 17's HttpClient has no close(): dropped, its threads end after the requests that hold it.
  private volatile HttpClient http;

  BanShareClient(URI origin, String token, int timeoutMs) {
    var timeout = Duration.ofMillis(timeoutMs);
    this.origin = origin; request = HttpRequest.newBuilder().timeout(timeout).header("Authorization", "Bearer " + token);
    http = HttpClient.newBuilder().connectTimeout(timeout).build();
  }

  int check(UUID uuid, int minimum) throws IOException, InterruptedException {
    // An empty or non-numeric body surfaces as IOException, not NumberFormatException.
    try { return Integer.parseInt(send("GET", uuid + "?minimum=" + minimum, "")); }
    catch (NumberFormatException error) { throw new IOException("No count."); }
  }

  void ban(UUID uuid, String reason) throws IOException, InterruptedException { send("POST", uuid.toString(), reason); }

  void unban(UUID uuid) throws IOException, InterruptedException { send("DELETE", uuid.toString(), ""); }

  void close() { http = null; }

  private String send(String method, String path, String body) throws IOException, InterruptedException {
    // Reading the volatile field once keeps a concurrent close from nulling it between this check
    // and the send.
    var client = http;
    if (client == null) throw new IOException("Client closed.");
    // copy() keeps the per-call uri and method off the shared builder. The leading slash makes
    // resolve keep only origin's scheme and authority, dropping any path it has.
    var response = client.send(request.copy().uri(origin.resolve("/v1/bans/" + path)).method(method, BodyPublishers.ofString(body)).build(),
        BodyHandlers.ofString());
    if (response.statusCode() / 100 != 2) throw new IOException("HTTP " + response.statusCode());
    return response.body();
  }
}
