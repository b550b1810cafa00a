/*
 * Starts an HttpServer on a free loopback port and sets http.proxyPort to it. A test registers
 * bytes per absolute URL with serve or serveFeed. The one handler logs each request URI, waits on
 * the current hold latch, then answers with the stored bytes or a 500. close moves the proxy port
 * away and stops the server.
 */
package com.norrotro.techreader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * The test's own HTTP server on 127.0.0.1. The JVM's proxy settings send every request to it, so
 * it sees the app's absolute URLs and answers each with what the test gave it, else 500.
 */
public class FeedServer implements AutoCloseable {
    private final HttpServer mServer;
    /**
     * Keyed by the full request URI as a proxy receives it, which is the absolute URL. The maps
     * are concurrent because the handler runs on the server's thread while the test writes.
     */
    private final Map<String, byte[]> mBodies = new ConcurrentHashMap<>();
    private final Set<String> mAsked = ConcurrentHashMap.newKeySet();
    /**
     * Starts at zero, so await returns at once. It is volatile so that the handler sees a latch
     * swapped in by hold.
     */
    private volatile CountDownLatch mHeld = new CountDownLatch(0);

    public FeedServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The URI is recorded before the wait, so wasAsked is already true while the
                // answer is held back.
                mAsked.add(exchange.getRequestURI().toString());
                try {
                    mHeld.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                byte[] body = mBodies.get(exchange.getRequestURI().toString());
                int status = body == null ? 500 : 200;
                if (body == null) {
                    body = "error".getBytes(StandardCharsets.UTF_8);
                }
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        mServer.start();
        System.setProperty("http.proxyPort", Integer.toString(mServer.getAddress().getPort()));
    }

    public void serve(String url, byte[] body) {
        mBodies.put(url, body);
    }

    /** Keeps every answer back until the returned latch is counted down. */
    public CountDownLatch hold() {
        // Requests that are already waiting stay on the previous latch.
        mHeld = new CountDownLatch(1);
        return mHeld;
    }

    public boolean wasAsked(String url) {
        return mAsked.contains(url);
    }

    /** An RSS document whose channel holds the given items. */
    public void serveFeed(String url, String... items) {
        // The content namespace is declared so that items may carry content:encoded elements.
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">"
                + "<channel><title>channel</title><link>http://channel.example/</link>");
        for (String item : items) {
            feed.append("<item>").append(item).append("</item>");
        }
        serve(url, feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // Points the proxy port away from this server before the server stops.
        System.setProperty("http.proxyPort", "9");
        mServer.stop(0);
    }
}
