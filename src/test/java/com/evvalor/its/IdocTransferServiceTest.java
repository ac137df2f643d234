/*
 * Each test starts a local HttpServer on a free port whose two handlers record every token request
 * and every XML post, then boots the Spring application through start() with properties that point
 * at temporary watch, archive and error folders and at that server. Tests write files into the
 * watch folder, back-date them with age(), and poll with await() until the expected archive or
 * error files appear, since the service works on its own threads. The fields below are shared
 * between the server's handler threads and the test thread. After each test the Spring context is
 * closed before the server stops.
 */
package com.evvalor.its;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;

/**
 * Runs the whole service against an in-test HTTP server that plays the Auth0 token endpoint and
 * the XML endpoint.
 */
class IdocTransferServiceTest {

    /**
     * Holds the Authorization and Content-Type headers and the body of one request to /idoc, so
     * that tests can assert on them after the service has run.
     */
    record Post(String authorization, String contentType, String body) {
    }

    @TempDir
    Path dir;

    private HttpServer server;
    private ConfigurableApplicationContext context;
    /**
     * Counts every token request, valid or refused, whereas issuedTokens keeps only the tokens
     * handed out for the correct credentials; the lists are copy-on-write because handler threads
     * append while the test thread reads.
     */
    private final AtomicInteger tokenRequests = new AtomicInteger();
    private final List<String> issuedTokens = new CopyOnWriteArrayList<>();
    private final List<Post> posts = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test thread sets it before start() and the /idoc handler reads it on a
     * server thread.
     */
    private volatile int endpointStatus = 200;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which start() reads back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/oauth/token", exchange -> {
            Map<?, ?> request = new ObjectMapper().readValue(exchange.getRequestBody(), Map.class);
            // The body must hold exactly these four fields with the values start() passes; with
            // the secret "wrong" the reply is 401 with "{}", which has no access_token.
            boolean valid = request.equals(Map.of("grant_type", "client_credentials",
                    "client_id", "test-client", "client_secret", "test-secret", "audience", "test-api"));
            // The counter rises even on refusal, so refusedTokenLeavesFileInWatchDirectory can
            // wait for it; tokens come out as token-1, token-2 and so on.
            String token = "token-" + tokenRequests.incrementAndGet();
            if (valid) {
                issuedTokens.add(token);
            }
            reply(exchange, valid ? 200 : 401, valid ? "{\"access_token\":\"" + token + "\"}" : "{}");
        });
        server.createContext("/idoc", exchange -> {
            posts.add(new Post(exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("Content-Type"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // Answers with whatever status the test chose, for example 500 in
            // rejectedOrUnreadableFilesGoToErrorDirectory.
            reply(exchange, endpointStatus, "stored");
        });
        server.start();
        Files.createDirectories(dir.resolve("watch"));
    }

    @AfterEach
    void stop() {
        // The context stays null when a test never calls start() or when startup threw.
        if (context != null) {
            context.close();
        }
        server.stop(0);
    }

    @Test
    void startupFailsWhenWatchDirectoryIsMissing() throws IOException {
        Files.delete(dir.resolve("watch"));
        // SpringApplication.run wraps the failure, so the root cause is dug out before its type is
        // checked.
        Exception e = assertThrows(Exception.class, () -> start("test-secret"));
        assertInstanceOf(NoSuchFileException.class, NestedExceptionUtils.getMostSpecificCause(e));
    }

    /**
     * The poll interval is an hour, so the files are only handled if the first poll runs at once;
     * a file written just now may still be being copied in and waits.
     */
    @Test
    void transfersXmlFilesWithIssuedTokenAndArchivesThem() throws IOException, InterruptedException {
        Files.writeString(watch("a.xml"), "<a/>");
        Files.writeString(watch("b.XML"), "<b/>");
        Files.writeString(watch("c.txt"), "<c/>");
        age("a.xml", "b.XML", "c.txt");
        Files.writeString(watch("copying.xml"), "<d>");
        start("test-secret");

        await(() -> Files.exists(dir.resolve("archive/a.xml")) && Files.exists(dir.resolve("archive/b.XML")));
        // The extra half second gives any unwanted post, such as for c.txt or copying.xml, time to
        // arrive before the count is checked to be exactly 2.
        Thread.sleep(500);
        assertEquals(2, posts.size());
        for (Post post : posts) {
            assertTrue(post.authorization().startsWith("Bearer "), post.authorization());
            assertTrue(issuedTokens.contains(post.authorization().substring("Bearer ".length())));
            assertTrue(post.contentType().startsWith("application/xml"), post.contentType());
        }
        // Sorted because the order in which the service handles the two files is not asserted.
        assertEquals(List.of("<a/>", "<b/>"), posts.stream().map(Post::body).sorted().toList());
        assertTrue(Files.exists(watch("c.txt")));
        assertTrue(Files.exists(watch("copying.xml")));
        assertFalse(Files.exists(watch("a.xml")));
    }

    @Test
    void rejectedOrUnreadableFilesGoToErrorDirectory() throws IOException, InterruptedException {
        endpointStatus = 500;
        Files.writeString(watch("refused.xml"), "<a/>");
        // The lone byte 0xE9 followed by '<' is not valid UTF-8, so this file cannot be read as
        // UTF-8 text.
        Files.write(watch("latin1.xml"), new byte[] {'<', 'a', '>', (byte) 0xE9, '<', '/', 'a', '>'});
        age("refused.xml", "latin1.xml");
        start("test-secret");

        await(() -> Files.exists(dir.resolve("error/refused.xml")) && Files.exists(dir.resolve("error/latin1.xml")));
        // Only refused.xml reaches the endpoint; latin1.xml goes to the error folder without being
        // posted.
        assertEquals(1, posts.size());
    }

    @Test
    void refusedTokenLeavesFileInWatchDirectory() throws IOException, InterruptedException {
        Files.writeString(watch("a.xml"), "<a/>");
        age("a.xml");
        start("wrong");

        // Waits until the service has at least asked for a token, then gives it half a second to
        // act on the refusal.
        await(() -> tokenRequests.get() > 0);
        Thread.sleep(500);
        assertTrue(Files.exists(watch("a.xml")));
        assertTrue(posts.isEmpty());
    }

    private Path watch(String name) {
        return dir.resolve("watch").resolve(name);
    }

    /** Dates the files two hours back, as if they had been copied in long before. */
    private void age(String... names) throws IOException {
        for (String name : names) {
            Files.setLastModifiedTime(watch(name), FileTime.from(Instant.now().minusSeconds(7200)));
        }
    }

    private void start(String clientSecret) {
        // This local name hides the HttpServer field, hence this.server on the same line.
        String server = "http://localhost:" + this.server.getAddress().getPort();
        context = SpringApplication.run(IdocTransferService.class,
                "--xml-watcher.watch.directory=" + dir.resolve("watch"),
                "--xml-watcher.archive.directory=" + dir.resolve("archive"),
                "--xml-watcher.error.directory=" + dir.resolve("error"),
                "--xml-watcher.xml.endpoint=" + server + "/idoc",
                "--xml-watcher.poll-interval-seconds=3600",
                "--auth0.token-url=" + server + "/oauth/token",
                "--auth0.client-id=test-client",
                "--auth0.client-secret=" + clientSecret,
                "--auth0.audience=test-api");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length is that of the UTF-8 bytes, not of the string, so a fixed-length body is
        // sent.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times at 100 ms, about ten seconds; the final assertTrue evaluates the
        // condition once more so a late success still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
