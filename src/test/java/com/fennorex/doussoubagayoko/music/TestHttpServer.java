/*
 * Runs a JDK HttpServer on a free loopback port with a cached thread pool, so a handler blocked on
 * release does not hold up other requests. serve registers one context per path and returns its
 * URL. All held paths share one pair of latches: arrived fires on the first held request, and
 * release frees all of them. close releases held handlers before it stops the server.
 */
package com.fennorex.doussoubagayoko.music;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** A JDK HTTP server on 127.0.0.1 for the tests. */
final class TestHttpServer implements AutoCloseable {
    final AtomicInteger requests = new AtomicInteger();
    /** A held path counts down arrived, then waits for release before it answers. */
    final CountDownLatch arrived = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    TestHttpServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.start();
    }

    /** Serves the body at path and returns its URL. */
    String serve(String path, int status, String type, byte[] body, boolean held) {
        server.createContext(path, exchange -> {
            // Every request is counted, including those answered with an error status.
            requests.incrementAndGet();
            if (held) {
                arrived.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of -1 sends no body, which is what an empty body needs; otherwise the exact
            // length is fixed, such as 3 for "bee".
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException closedByClient) {
                // The client stopped reading.
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String serve(String path, byte[] body) {
        return serve(path, 200, "audio/mpeg", body, false);
    }

    @Override
    public void close() {
        // Counting down first lets handler threads blocked on release return before the server and
        // its pool are stopped.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }
}
