/*
 * An embedded HTTP server on the loopback address that the download tests use. It serves the same
 * pseudo-random BODY either all at once, in paced chunks, or with chunked encoding. Every
 * requested path is logged so tests can check what was fetched. Handlers run on a cached thread
 * pool, and stop ends both the server and any handler still writing.
 */
package com.seltatro.utils.downloadmanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves BODY on 127.0.0.1: /files/* at once, /slow/* in 1 KB chunks 20 ms apart, /chunked/*
 * without a length; any other path is 404.
 */
public class FileServer implements HttpHandler {
    public static final byte[] BODY = new byte[100 * 1024];
    /**
     * Thread-safe because handlers append from pool threads while tests read the list.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer server;

    static {
        // The fixed seed makes BODY the same on every run, so tests can compare downloaded bytes
        // exactly.
        new Random(1).nextBytes(BODY);
    }

    public FileServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads back the port it actually chose.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.setExecutor(pool);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The path is logged before routing, so 404 requests also appear in the log.
        requests.add(path);
        boolean slow = path.startsWith("/slow/");
        if (!slow && !path.startsWith("/files/") && !path.startsWith("/chunked/")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        } else {
            // A length of 0 selects chunked transfer encoding, so the client is never given a
            // total size.
            exchange.sendResponseHeaders(200, path.startsWith("/chunked/") ? 0 : BODY.length);
            OutputStream out = exchange.getResponseBody();
            // The fast paths write the body in one call. The slow path writes 100 chunks with 20
            // ms between them, about two seconds in all.
            int step = slow ? 1024 : BODY.length;
            for (int i = 0; i < BODY.length; i += step) {
                out.write(BODY, i, Math.min(step, BODY.length - i));
                out.flush();
                if (slow) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        // Turns the interrupt from shutdownNow in stop into an IOException so the
                        // handler thread ends.
                        throw new InterruptedIOException();
                    }
                }
            }
        }
        exchange.close();
    }

    public void stop() {
        // A delay of 0 closes the listener without waiting for open exchanges, and shutdownNow
        // then interrupts handlers that are still sleeping.
        server.stop(0);
        pool.shutdownNow();
    }
}
