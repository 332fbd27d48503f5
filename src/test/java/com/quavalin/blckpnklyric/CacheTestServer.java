/*
 * Runs a JDK HttpServer on loopback that the cache tests point their code at: serve() registers a
 * fixed reply for one path and returns its URL, and every request's Accept header is recorded in
 * arrival order. The constructor also clears the LocalBroadcastManager singleton, so a test must
 * build this object before it registers receivers. bytes() makes test bodies, and await() polls a
 * condition while draining the Robolectric main looper so that broadcasts posted from worker
 * threads get delivered.
 */
package com.quavalin.blckpnklyric;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test HTTP server on 127.0.0.1, plus the broadcast and looper helpers the cache tests share. */
final class CacheTestServer {
    final HttpServer server;
    /**
     * Filled by the server's handler threads, one entry per request; the entry is null when a
     * request sent no Accept header.
     */
    final List<String> acceptHeaders = new ArrayList<>();

    CacheTestServer() throws Exception {
        // Port 0 lets the OS pick a free port, and serve() reads it back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // A fresh LocalBroadcastManager, so receivers of earlier tests hear nothing.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * HttpServer refuses a second context on the same path, so each path can be served once per
     * instance; a zero-length body makes sendResponseHeaders use chunked encoding.
     */
    String serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] bytes(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            // The cast wraps every 256 bytes (index 300 holds 44), so the content varies and
            // misplaced chunks show up in comparisons.
            body[i] = (byte) i;
        }
        return body;
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
