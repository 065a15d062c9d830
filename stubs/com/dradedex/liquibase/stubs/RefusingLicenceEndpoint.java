/*
 * Stand-in for the licence endpoint (the server KeygenLicenseConfiguration.ENDPOINT_URL points at), for tests only.
 * It listens on 127.0.0.1 and refuses every request with 403, as an endpoint refuses an API key it does not know;
 * it never serves a licence.
 */
package com.dradedex.liquibase.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

public final class RefusingLicenceEndpoint implements AutoCloseable {

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public RefusingLicenceEndpoint() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
    }

    /** The URL to set as the licence endpoint. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/license";
    }

    /** How many requests it has refused. */
    public int requests() {
        return requests.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
