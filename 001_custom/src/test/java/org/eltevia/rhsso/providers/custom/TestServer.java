/*
 * Records each request in full before the answer function runs, so the request is in received even
 * if that function throws. Tests create one per case, read url() for the base to put in their
 * settings, inspect received afterwards and close the server in teardown.
 */
package org.eltevia.rhsso.providers.custom;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * The validation service and 3scale for the tests: a JDK HttpServer on 127.0.0.1 that records each request
 * and answers what the test's function computes from it.
 */
public class TestServer implements AutoCloseable {

    /**
     * One recorded request. target is the path plus query as sent, and headers is the exchange's
     * own header map.
     */
    public static class Received {
        public String method;
        public String target;
        public Headers headers;
        public String body;
    }

    /**
     * Status and body to send back. An empty body is sent with no content at all.
     */
    public static class Answer {
        final int status;
        final String body;

        public Answer(final int status, final String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * A CopyOnWriteArrayList because the server's thread adds to the list while the test thread
     * reads it.
     */
    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TestServer(final Function<Received, Answer> answers) throws IOException {
        // Port 0 lets the OS choose a free port, which url() reports. A backlog of 0 means the
        // system default.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            final Received request = new Received();
            request.method = exchange.getRequestMethod();
            request.target = exchange.getRequestURI().toString();
            request.headers = exchange.getRequestHeaders();
            request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            this.received.add(request);
            final Answer answer = answers.apply(request);
            final byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer there is no body. 0 would mean chunked encoding, so an empty
            // answer body must map to -1.
            exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
            // Closing the response body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        this.server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        // stop(0) shuts down at once without waiting for exchanges still running.
        this.server.stop(0);
    }
}
