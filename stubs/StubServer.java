/*
 * Local stand-in, not part of the service: plays Auth0's token endpoint (POST /oauth/token) and
 * the API that receives the XML (POST /idoc), so the service can be run on this machine.
 * Start it with `java stubs/StubServer.java [port]` (port 8089 by default).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class StubServer {

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/oauth/token", StubServer::token);
        server.createContext("/idoc", StubServer::idoc);
        server.start();
        System.out.println("Stub server listening on http://localhost:" + port);
    }

    /** Issues a random token to the client credentials of application.properties. */
    private static void token(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only grant type, client id and secret are compared; the audience field is never read.
        if ("client_credentials".equals(field(body, "grant_type")) && "local-client".equals(field(body, "client_id"))
                && "local-secret".equals(field(body, "client_secret"))) {
            // A random UUID rather than a signed JWT as Auth0 issues, and TOKENS keeps it for the
            // whole process, so it never expires despite expires_in.
            String token = UUID.randomUUID().toString();
            TOKENS.add(token);
            reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":86400}");
        } else {
            reply(exchange, 401, "{\"error\":\"access_denied\"}");
        }
    }

    /** Stores well-formed XML sent with an issued token under received/. */
    private static void idoc(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !TOKENS.contains(authorization.substring("Bearer ".length()))) {
            reply(exchange, 401, "unknown token");
            return;
        }
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            reply(exchange, 400, "not well-formed XML: " + e.getMessage());
            return;
        }
        Path received = Files.createDirectories(Path.of("received"));
        Path file = Files.write(Files.createTempFile(received, "idoc-", ".xml"), body);
        reply(exchange, 200, "stored " + file);
    }

    /** Reads a string field of a flat JSON object. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + body);
    }
}
