/*
 * Drives FileDownloader's onHandleIntent directly on the test thread against a loopback
 * CacheTestServer and records every local broadcast it sends. request() packs the source URI, the
 * destination (a folder or a file path), the Accept header, the refused MIME types and the
 * overwrite flag into extras. actions() idles the main looper so queued broadcasts arrive, then
 * strips the shared prefix so tests compare short names in order. The tests cover progress
 * reporting, HTTP and content-type failures, cancelling a blocked download from another thread,
 * and keeping an existing file.
 */
package com.quavalin.blckpnklyric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Broadcast actions are this prefix plus a short name, and actions() cuts exactly this many
     * characters off.
     */
    private static final String PREFIX = "com.quavalin.blckpnklyric.FileDownloader.broadcast.";
    /**
     * Every extra key, in requests and in broadcasts, is this prefix plus a name.
     */
    private static final String EXTRA = "com.quavalin.blckpnklyric.extra.";
    private CacheTestServer server;
    private FileDownloader downloader;
    private final List<Intent> received = new ArrayList<>();
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Must come before registering the receiver, because the constructor replaces the
        // LocalBroadcastManager instance and would drop a receiver registered earlier.
        server = new CacheTestServer();
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        // A filter matches only if it lists every category the intent carries, so this keeps
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only create() is run; the tests call onHandleIntent themselves, so each download runs
        // synchronously on the calling thread.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        dir = new File(context.getFilesDir(), "downloads");
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    private Intent request(String uri, String toPath, boolean overwrite) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        // The page test serves "text/html; charset=utf-8" and expects it to be refused, so the
        // refused type must match even with parameters.
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        intent.putExtra(EXTRA + "OVERWRITE", overwrite);
        return intent;
    }

    private List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring(PREFIX.length()));
        }
        return actions;
    }

    @Test
    public void downloadsIntoFolderWithProgress() throws Exception {
        byte[] body = CacheTestServer.bytes(12000);
        String uri = server.serve("/audio/tone.mp3", 200, "audio/mpeg", body);
        // A folder is passed as TO_PATH; the file is expected to be named from the URI's last
        // segment, tone.mp3, with its absolute path reported in DOWNLOADED.
        downloader.onHandleIntent(request(uri, dir.getPath(), true));

        // A 12000-byte body yields exactly one PROGRESS, whose total and progress are both 12000.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals(12000, received.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(12000, received.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        File file = new File(dir, "tone.mp3");
        assertEquals(file.getAbsolutePath(), received.get(2).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // The Accept header from the request reached the server, on a single request.
        assertEquals(Arrays.asList("audio/*"), server.acceptHeaders);
    }

    @Test
    public void largeDownloadReportsEveryChunk() throws Exception {
        // 5 << 20 is 5,242,880 zero bytes.
        String uri = server.serve("/big.mp3", 200, "audio/mpeg", new byte[5 << 20]);
        downloader.onHandleIntent(request(uri, new File(dir, "big.mp3").getPath(), true));

        // Index 4 means DOWNLOADING, three PROGRESS broadcasts, then DOWNLOADED.
        assertEquals("DOWNLOADED", actions().get(4));
        List<Long> progress = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("PROGRESS")) {
                progress.add(intent.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
            }
        }
        assertEquals(3, progress.size());
        // 2 << 20 is 2,097,152, so reports are at least 2 MiB apart: for example 2 MiB, 4 MiB,
        // then the full 5 MiB.
        assertTrue(progress.get(0) >= 2 << 20 && progress.get(1) - progress.get(0) >= 2 << 20);
        assertEquals(5 << 20, (long) progress.get(2));
    }

    @Test
    public void httpErrorAndRefusedTypeBroadcastError() throws Exception {
        // One request fails on HTTP status with an acceptable type; the other gets status 200 with
        // a refused type; both aim at the same file.
        String missing = server.serve("/missing.mp3", 404, "audio/mpeg", new byte[10]);
        String page = server.serve("/page.mp3", 200, "text/html; charset=utf-8", new byte[10]);
        File file = new File(dir, "x.mp3");
        downloader.onHandleIntent(request(missing, file.getPath(), true));
        downloader.onHandleIntent(request(page, file.getPath(), true));

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertTrue(received.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(received.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // Neither failure may leave a file behind.
        assertFalse(file.exists());
    }

    @Test
    public void cancelOfRunningUriEndsWithCancelled() throws Exception {
        // requested fires once the first half of the body is flushed; cancelled holds the handler
        // back until the cancel has been sent.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        server.server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 2000 bytes but sends only 1000, so the downloader blocks mid-body waiting
            // for the rest.
            exchange.sendResponseHeaders(200, 2000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            requested.countDown();
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        String uri = "http://127.0.0.1:" + server.server.getAddress().getPort() + "/slow.mp3";
        File file = new File(dir, "slow.mp3");
        // The download blocks, so it runs on its own thread while this thread sends the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request(uri, file.getPath(), true)));
        worker.start();
        requested.await();

        Intent cancel = new Intent("com.quavalin.blckpnklyric.FileDownloader.action.CANCEL");
        cancel.putExtra(EXTRA + "FROM_URI", uri);
        // The cancel goes through onStartCommand so it reaches the service while onHandleIntent is
        // busy on the worker; FROM_URI selects which download stops.
        downloader.onStartCommand(cancel, 0, 2);
        // The rest of the body is released only after the cancel, so the downloader sees the
        // cancel before it could finish.
        cancelled.countDown();
        worker.join();
        downloader.onHandleIntent(cancel);  // the queued copy of the cancel does nothing

        List<String> actions = actions();
        assertTrue(actions.contains("CANCELLED"));
        assertFalse(actions.contains("DOWNLOADED") || actions.contains("ERROR"));
        // The partly written file must be removed.
        assertFalse(file.exists());

        // A cancel-all request may carry no extras at all.
        downloader.onStartCommand(new Intent("com.quavalin.blckpnklyric.FileDownloader.action.CANCEL"), 0, 3);
        // The cancel-all must add exactly one broadcast to those already seen.
        assertEquals(actions.size() + 1, actions().size());
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws Exception {
        String uri = server.serve("/kept.mp3", 200, "audio/mpeg", new byte[100]);
        File file = new File(dir, "kept.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // With overwrite off and the file present, only DOWNLOADED is expected, the bytes stay
        // untouched and no request reaches the server.
        downloader.onHandleIntent(request(uri, file.getPath(), false));

        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        assertTrue(server.acceptHeaders.isEmpty());
    }
}
