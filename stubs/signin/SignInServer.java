// Stand-in for the sign-in server (stubs/), which cannot be had here: a small HTTP server on this
// machine. Its token endpoint answers an OAuth authorization-code grant (with PKCE) with tokens and
// refuses one that lacks code, code_verifier or client_id; any other path answers an API call by
// echoing its method, headers and body.
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class SignInServer {
  private SignInServer() {
  }

  /** Serves the token endpoint at the given address, on this machine, until stopped. */
  public static HttpServer start(URI tokenEndpoint) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(tokenEndpoint.getHost(), tokenEndpoint.getPort()), 0);
    server.createContext(tokenEndpoint.getPath(), SignInServer::token);
    server.createContext("/", SignInServer::echo);
    server.start();
    return server;
  }

  private static void token(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
      String[] parts = pair.split("=", 2);
      form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
          parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    for (String field : new String[] {"code", "code_verifier", "client_id"}) {
      if (form.getOrDefault(field, "").isEmpty()) {
        answer(exchange, 400, "{\"error\":\"invalid_request\",\"error_description\":\"missing " + field + "\"}");
        return;
      }
    }
    if (!"authorization_code".equals(form.get("grant_type"))) {
      answer(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
      return;
    }
    // Any non-empty code and verifier get tokens; a PKCE server first checks the verifier against
    // the challenge tied to that code.
    answer(exchange, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"bearer\","
        + "\"expires_in\":3600,\"refresh_token\":\"" + UUID.randomUUID() + "\"}");
  }

  private static void echo(HttpExchange exchange) throws IOException {
    answer(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
        + new TreeMap<>(exchange.getRequestHeaders()) + "\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  }

  private static void answer(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
