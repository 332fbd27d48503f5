/*
 * Tests the background tasks that load track figures, using a local HTTP server whose /7.html
 * returns the current value of page and records the request's User-Agent. fetch runs
 * MetadataFetchTask, waits for its background work with get(), then idles the main looper so the
 * result reaches the listener, and requires exactly one result. The cases cover parsing a status
 * line, the shared empty result for bad or unreachable pages, cancellation, and the asset and
 * remote-file tasks, which must give the empty result.
 */
package com.quavalin.blckpnklyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Results are kept in delivery order; fetch clears the list first.
     */
    private final List<StreamMetadata> loaded = new ArrayList<>();
    private final LoaderTask.Listener listener = new LoaderTask.Listener() {
        @Override
        public void onLoaded(StreamMetadata metadata) {
            loaded.add(metadata);
        }
    };
    private HttpServer server;
    /**
     * The page is read on each request, so a test can change it between fetches.
     */
    private String page;
    /**
     * Set on the server's thread while it handles the request; read after fetch returns.
     */
    private String agent;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private StreamMetadata fetch(String streamUrl) throws Exception {
        loaded.clear();
        // get() only waits for the background work; the listener is called from the main looper,
        // hence the idle that follows.
        new MetadataFetchTask(listener).execute(streamUrl).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loaded.size());
        return loaded.get(0);
    }

    private String streamUrl() {
        // The server answers only /7.html, so getting figures back means the task asked for
        // /7.html on this host and port rather than for this path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void liveStreamStatusPageGivesItsFigures() throws Exception {
        // The first six fields are 12, 1, 30, 100, 9 and 128; everything after the sixth comma is
        // the title, so its own commas stay and &amp; becomes &.
        page = "<html><body>12,1,30,100,9,128,Band - Song, Part 2 &amp; more</body></html>";
        StreamMetadata m = fetch(streamUrl());
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.serverStatus);
        assertEquals(30, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Band - Song, Part 2 & more", m.getCurrentSong());
        // The request must send a User-Agent containing Mozilla.
        assertTrue(agent.contains("Mozilla"));

        // An empty seventh field gives an empty title rather than an error.
        page = "<html><body>0,0,0,32,0,64,</body></html>";
        assertEquals("", fetch(streamUrl()).getCurrentSong());
    }

    @Test
    public void badOrUnreachablePageGivesEmpty() throws Exception {
        page = "<html><body>12,1,30</body></html>";
        // With only three fields, the result must be the very same shared empty instance, checked
        // with assertSame.
        assertSame(StreamMetadata.empty(), fetch(streamUrl()));
        page = "<html><body>Not a status page</body></html>";
        assertSame(StreamMetadata.empty(), fetch(streamUrl()));
        // The URL is taken before stopping, so the last fetch targets a port that no longer
        // answers.
        String url = streamUrl();
        server.stop(0);
        assertSame(StreamMetadata.empty(), fetch(url));
    }

    @Test
    public void cancelledTaskCallsNothing() throws Exception {
        page = "<html><body>12,1,30,100,9,128,Song</body></html>";
        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.execute(streamUrl()).get();
        // The cancel comes after the background work but before the main looper runs; AsyncTask
        // then calls onCancelled instead of onPostExecute, so the listener gets nothing.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void assetTrackAndRemoteFileShowNoServerFigures() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("webkit/android-weberror.png");
        new AssetTrackTask(listener).execute(afd).get();
        // Nothing is expected to listen on port 1; both tasks must still report exactly one empty
        // result.
        new RemoteMetadataTask(listener).execute("http://127.0.0.1:1/a.mp3").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, loaded.size());
        assertSame(StreamMetadata.empty(), loaded.get(0));
        assertSame(StreamMetadata.empty(), loaded.get(1));
        // The descriptor must be invalid afterwards, so AssetTrackTask closes the file descriptor
        // it is given.
        assertFalse(afd.getFileDescriptor().valid());
    }
}
