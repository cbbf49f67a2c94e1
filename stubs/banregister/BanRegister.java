// Stand-in for the shared ban register: in memory, on 127.0.0.1, one token a server.
package banregister;

import java.io.IOException;
import java.net.*;
import java.util.*;

import com.sun.net.httpserver.HttpServer;

public final class BanRegister {
  public static void main(String[] args) throws IOException { start(Integer.parseInt(args[0]), List.of(args).subList(1, args.length)); }

  public static HttpServer start(int port, List<String> tokens) throws IOException {
    // Player to reason per token; one exchange at a time.
    Map<String, Map<String, String>> bans = new HashMap<>();
    var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/v1/bans/", exchange -> {
      String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")), count = "",
          token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
      int status = tokens.contains(token) ? 200 : 401;
      if (status == 200) {
        var held = bans.computeIfAbsent(exchange.getRequestURI().getPath().substring(9), player -> new HashMap<>());
        switch (exchange.getRequestMethod()) {
          case "GET" -> count = Integer.toString(held.size());
          case "POST" -> held.put(token, new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
          case "DELETE" -> held.remove(token);
          default -> status = 405;
        }
      }
      exchange.sendResponseHeaders(status, count.isEmpty() ? -1 : count.length());
      exchange.getResponseBody().write(count.getBytes());
      exchange.close();
    });
    server.start();
    return server;
  }
}
