/*
 * Stand-in for the usage-tracking server (liquibase.license.utility.url), for tests only. It listens on 127.0.0.1,
 * records the path and body of every POST it is sent, and answers with the status it is set to (202 by default;
 * 503 makes the sender retry and spool).
 */
package com.dradedex.liquibase.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

public final class UsageTrackingSink implements AutoCloseable {

    /** One request the sink was sent. */
    public record Post(String path, String body) {
    }

    private final HttpServer server;
    private final List<Post> posts = new CopyOnWriteArrayList<>();
    private volatile int status = 202;

    public UsageTrackingSink() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posts.add(new Post(exchange.getRequestURI().getPath(), body));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    /** The base URL to set as liquibase.license.utility.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The status every later request is answered with. */
    public void answer(int status) {
        this.status = status;
    }

    public List<Post> posts() {
        return posts;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
