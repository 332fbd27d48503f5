/*
 * Serves fixed answers on loopback: an RSS feed, a WAV tone and a status line.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A stand-in for the outside hosts the app's shipped track data names (http://localhost:8000/...).
 * It is not a real podcast or radio host: it serves a podcast RSS feed whose enclosures point back
 * at it, short generated WAV tones under /audio/, the live stream URL /stream (the same tone) and
 * the stream status page /7.html in the SHOUTcast v1 form. Loopback only.
 */
public final class StandInServer {

    public static final int DEFAULT_PORT = 8000;

    /** How many episodes the feed lists; a test may raise it. */
    public static volatile int episodes = 2;

    private static HttpServer server;

    private StandInServer() {
    }

    /** Starts the server on the default port once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        start(DEFAULT_PORT);
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://localhost:" + server.getAddress().getPort();
        if (path.equals("/podcast.xml")) {
            StringBuilder items = new StringBuilder();
            for (int n = 1; n <= episodes; n++) {
                items.append(episode(base, n));
            }
            send(exchange, 200, "application/rss+xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<rss version=\"2.0\"><channel><title>Stand-in Podcast</title>"
                    + items + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/audio/") || path.equals("/stream")) {
            // Every /audio/ path and /stream get the same one-second tone with a set length,
            // whatever the name; a live radio stream keeps sending audio with no end.
            send(exchange, 200, "audio/wav", tone());
        } else if (path.equals("/7.html")) {
            // currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
            send(exchange, 200, "text/html",
                    "<html><body>3,1,7,100,5,128,Stand-in Artist - Stand-in Song</body></html>"
                            .getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String episode(String base, int n) {
        return "<item><title>Episode " + n + "</title><description>Stand-in episode " + n + "</description>"
                + "<enclosure url=\"" + base + "/audio/episode" + n + ".wav\" type=\"audio/wav\"/></item>";
    }

    /** One second of a 440 Hz tone, 8 kHz 8-bit mono WAV. */
    private static byte[] tone() {
        int rate = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + rate, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, rate, 4);
        writeInt(out, rate, 4);
        writeInt(out, 1, 2);
        writeInt(out, 8, 2);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, rate, 4);
        for (int i = 0; i < rate; i++) {
            out.write((int) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in server on http://localhost:" + server.getAddress().getPort() + "/");
    }
}
