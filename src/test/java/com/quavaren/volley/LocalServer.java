/*
 * Runs the JDK HttpServer on loopback at a port the system picks. One context at "/" records each
 * request's method, raw path and query, headers and body into public fields. After delayMs it
 * answers with the current status, contentType and body. Tests set the response fields before
 * sending and read the request fields afterwards; each new request overwrites the previous record.
 */
package com.quavaren.volley;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A live HTTP server on 127.0.0.1 for the tests: answers every path alike, keeps the last request. */
public final class LocalServer implements AutoCloseable {
    /**
     * Volatile because tests write these on their own thread while the handler reads them on
     * executor threads, and the reverse for the request fields.
     */
    public volatile int status = 200;
    public volatile byte[] body = new byte[0];
    public volatile String contentType = "text/plain";
    public volatile long delayMs;
    public volatile String method, uri;
    public volatile Headers headers;
    public volatile byte[] requestBody;

    private final HttpServer _server;
    private final ExecutorService _executor = Executors.newCachedThreadPool();

    public LocalServer() throws IOException {
        // Port 0 lets the system choose a free port; backlog 0 takes the system default.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            // Raw path and query keep percent-encoding as sent, e.g. "%20" stays three characters.
            uri = exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "");
            headers = exchange.getRequestHeaders();
            // The body is read before the delay, so the request is fully recorded even when the
            // reply times out.
            requestBody = exchange.getRequestBody().readAllBytes();
            try {
                // The delay lets tests make a client time out. An interrupt, such as from
                // shutdownNow in close, returns without sending any reply.
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length given is body.length; for the default empty body that is 0, which
            // HttpServer treats as chunked encoding with no data.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // A cached pool, so one delayed exchange does not hold up later requests.
        _server.setExecutor(_executor);
        _server.start();
    }

    public String url(String pathAndQuery) {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + pathAndQuery;
    }

    public int port() {
        return _server.getAddress().getPort();
    }

    @Override
    public void close() {
        // stop(0) does not wait for exchanges in progress, and shutdownNow interrupts any handler
        // still sleeping.
        _server.stop(0);
        _executor.shutdownNow();
    }
}
