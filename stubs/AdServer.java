// A plain stand-in for the ad service: the ad network's servers are not rebuilt here.
// Run: java stubs/AdServer.java PORT ADS_FILE
// ADS_FILE has one ad a line, "<bannerId> <one-line JSON ad>"; a banner id with several lines is
// answered with them in turn, an unknown one with 204 (no fill). GET /files/<name> serves that
// file from the ADS_FILE's folder. The ads file is read at each request.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("AdServer on http://localhost:" + server.getAddress().getPort() + "/");
  }

  /** Starts the server on 127.0.0.1 (port 0: any free port). */
  public static HttpServer start(int port, Path adsFile) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    Map<String, Integer> turns = new HashMap<>();
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (path.startsWith("/files/")) {
        Path file = adsFile.toAbsolutePath().resolveSibling(Paths.get(path.substring(7)).getFileName());
        boolean found = Files.isRegularFile(file);
        answer(exchange, found ? 200 : 404, "application/octet-stream", found ? Files.readAllBytes(file) : null);
        return;
      }
      String bannerId = query(exchange.getRequestURI().getRawQuery()).get("bid");
      List<String> ads = new ArrayList<>();
      for (String line : Files.readAllLines(adsFile, StandardCharsets.UTF_8)) {
        String[] parts = line.trim().split("\\s+", 2);
        if (parts.length == 2 && parts[0].equals(bannerId)) {
          ads.add(parts[1]);
        }
      }
      if (ads.isEmpty()) {
        answer(exchange, 204, null, null);
        return;
      }
      int turn;
      synchronized (turns) {
        turn = turns.merge(bannerId, 1, Integer::sum) - 1;
      }
      answer(exchange, 200, "application/json", ads.get(turn % ads.size()).getBytes(StandardCharsets.UTF_8));
    });
    server.start();
    return server;
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> values = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] nameAndValue = pair.split("=", 2);
        values.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
            nameAndValue.length == 2 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
      }
    }
    return values;
  }

  private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    System.out.println("AdServer " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
    if (type != null) {
      exchange.getResponseHeaders().set("Content-Type", type);
    }
    exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
    if (body != null) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }
}
