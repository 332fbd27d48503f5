/*
 * Robolectric tests drive AudioCacheService through its commands and check the broadcasts,
 * notifications and cache files that result. The service hands its work to IntentServices
 * (AudioCacheLoader, AudioCacheSaver, FileDownloader, AudioCacheUpdater), and Robolectric only
 * records these as started. Each test therefore takes the recorded start intent with next, runs
 * its handler through runNext, and idles the main looper so local broadcasts arrive. A single
 * receiver, registered once per test in newService, collects cache broadcasts into received and
 * samples the download notification on each progress broadcast. CacheTestServer serves the bytes
 * to download and is stopped after every test.
 */
package com.quavalin.blckpnklyric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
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
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the cache broadcast actions; actions() strips it so tests compare short
     * suffixes such as "DOWNLOADED".
     */
    private static final String BROADCAST = "com.quavalin.blckpnklyric.AudioCache.broadcast.";
    private static final String FROM_URI = "com.quavalin.blckpnklyric.extra.FROM_URI";
    private CacheTestServer server;
    private Application app;
    /**
     * Cache broadcasts other than progress, in arrival order; tests index into it, so
     * received.get(2) is the third one heard.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * One entry per progress broadcast: the progress maximum of the download notification at that
     * moment.
     */
    private final List<Integer> progressShown = new ArrayList<>();
    /**
     * JUnit builds a new test instance per test, so this only stops a second newService call in
     * the same test from adding a second receiver and doubling every entry.
     */
    private boolean listening;

    @Before
    public void setUp() throws Exception {
        server = new CacheTestServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    /** The test's receiver is registered after the service's, so it hears what the service did. */
    private AudioCacheService newService() {
        // create() runs onCreate, so the service registers its own receivers before the test's
        // receiver below.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        if (listening) {
            return service;
        }
        listening = true;
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addAction("com.quavalin.blckpnklyric.FileDownloader.broadcast.PROGRESS");
        // A broadcast matches only if each of its categories is in the filter, so the default
        // category must be listed here too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PROGRESS")) {
                    // Registered after the service, which has already shown this progress.
                    Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    // For the 9000-byte body in the first test, this records 9000 once.
                    progressShown.add(shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                } else {
                    received.add(intent);
                }
            }
        }, filter);
        return service;
    }

    /** Takes the next service started for cls, dropping others started before it. */
    private Intent next(Class<?> cls) {
        Intent intent;
        do {
            // getNextStartedService removes the intent it returns and gives null when none is
            // left; skipped intents are lost, so runNext calls must follow the order in which
            // services were started.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    /** Runs the next request for an IntentService as the system would, then delivers broadcasts. */
    private void runNext(Class<? extends android.app.IntentService> cls) throws Exception {
        Intent intent = next(cls);
        // onHandleIntent is protected, so reflection is needed to call it from the test.
        Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // A fresh instance per request, created with that request's intent, then the handler runs
        // on the test thread.
        handle.invoke(Robolectric.buildService(cls, intent).create().get(), intent);
        // Local broadcasts are posted to the main looper, so they reach the receivers only after
        // it idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    private Intent command(String action, String extra, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(extra, value);
        return intent;
    }

    @Test
    public void downloadIsCachedAndSavedThenAlreadyInCache() throws Exception {
        byte[] body = CacheTestServer.bytes(9000);
        String uri = server.serve("/song.mp3", 200, "audio/mpeg", body);
        AudioCacheService service = newService();
        // Switching to a file starts an AudioCacheLoader, which must run before the download so
        // the item lands in the loaded map.
        service.switchToFile("download_cache.dat");
        runNext(AudioCacheLoader.class);
        service.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, FROM_URI, uri), 0, 1);
        // The foreground notification is already up before the downloader has run.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runNext(FileDownloader.class);

        // Exactly one progress broadcast, whose notification maximum equals the body length.
        assertEquals(List.of(9000), progressShown);
        assertTrue(shadowOf(service).isForegroundStopped());
        CacheItem item = service.getCacheItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertArrayEquals(body, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        assertEquals(List.of("DOWNLOADED"), actions());

        // The saver, started once the download finished, writes the map to disk and sends SAVED.
        runNext(AudioCacheSaver.class);
        assertTrue(AudioCacheMap.readFile(app, "download_cache.dat").hasFile(uri));

        // A second plain download of a cached URI only answers ALREADY_IN_CACHE with the stored
        // path, starts no downloader and leaves foreground mode stopped.
        service.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, FROM_URI, uri), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("DOWNLOADED", "SAVED", "ALREADY_IN_CACHE"), actions());
        assertEquals(item.fileName, received.get(2).getStringExtra("com.quavalin.blckpnklyric.extra.TO_PATH"));
        assertNull(next(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());

        // An overwrite download records a new path; the file it replaces is deleted.
        Intent overwrite = command(AudioCacheService.ACTION_DOWNLOAD, FROM_URI, uri);
        overwrite.putExtra("com.quavalin.blckpnklyric.extra.OVERWRITE", true);
        service.onStartCommand(overwrite, 0, 3);
        // The fourth entry is DELETED, following DOWNLOADED, SAVED and ALREADY_IN_CACHE.
        CacheTestServer.await(() -> received.size() == 4);
        assertEquals("DELETED", actions().get(3));
        // The old file is gone before the new downloader has run.
        assertFalse(new File(item.fileName).exists());
        runNext(FileDownloader.class);
        assertTrue(service.hasFile(uri) && new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        File file = new File(app.getFilesDir(), "cached.mp3");
        Files.write(file.toPath(), new byte[]{1});
        AudioCacheService service = newService();
        // Writes straight into the service's map, so no loader has to run first.
        service.cache.setItemPath("http://127.0.0.1/cached.mp3", file.getPath());
        service.setItemFlag("http://127.0.0.1/cached.mp3", true);
        service.onStartCommand(command(AudioCacheService.ACTION_DELETE, FROM_URI, "http://127.0.0.1/cached.mp3"), 0, 1);
        CacheTestServer.await(() -> !received.isEmpty());

        assertEquals(List.of("DELETED"), actions());
        assertEquals(file.getPath(), received.get(0).getStringExtra("com.quavalin.blckpnklyric.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasFile("http://127.0.0.1/cached.mp3"));
    }

    @Test
    public void newInstanceLoadsWhatOldOneSaved() throws Exception {
        AudioCacheService old = newService();
        old.switchToFile("saved_cache.dat");
        runNext(AudioCacheLoader.class);
        old.setItemStatus("a.mp3", CacheItem.Status.PAUSED);
        old.setItemProgress("a.mp3", 42);
        old.onStartCommand(command(AudioCacheService.ACTION_SAVE, AudioCacheService.EXTRA_FILENAME, "saved_cache.dat"), 0, 1);
        runNext(AudioCacheSaver.class);
        assertEquals(List.of("SAVED"), actions());
        old.onDestroy();
        // Clearing this static registration makes the next service read the file from disk instead
        // of reusing the map that is still held.
        AudioCacheService.registerCache("saved_cache.dat", null);  // as in a new process

        AudioCacheService service = newService();
        service.onStartCommand(command(AudioCacheService.ACTION_LOAD, AudioCacheService.EXTRA_FILENAME, "saved_cache.dat"), 0, 1);
        runNext(AudioCacheLoader.class);
        service.switchToFile("saved_cache.dat");
        // The file was just loaded by the ACTION_LOAD command, so switching to it starts no second
        // loader.
        assertNull(next(AudioCacheLoader.class));
        assertEquals(CacheItem.Status.PAUSED, service.getCacheItem("a.mp3").status);
        assertEquals(42, service.getCacheItem("a.mp3").progress);
    }

    @Test
    public void switchSavesCurrentFileAndTemporaryFileMergesOnce() throws Exception {
        AudioCacheService service = newService();
        service.switchToFile("one_cache.dat");
        service.setItemStatus("one.mp3", CacheItem.Status.PLAYING);
        // Switching saves the current file before loading the new one; the saver is started first,
        // which is why it is run first.
        service.switchToFile("two_cache.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);  // two_cache.dat: not found
        assertTrue(AudioCacheMap.readFile(app, "one_cache.dat").hasItem("one.mp3"));
        // The new map starts without the previous file's items.
        assertFalse(service.hasItem("one.mp3"));

        AudioCacheMap temporary = new AudioCacheMap(null);
        temporary.setItemStatus("temp.mp3", CacheItem.Status.QUEUED);
        temporary.writeFile(app, "temp_cache.dat");
        // The temporary file's items are merged into the current map, and the file is then
        // deleted.
        service.startLoadIfNotFound("temp_cache.dat");
        runNext(AudioCacheLoader.class);
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("temp.mp3").status);
        CacheTestServer.await(() -> !app.getFileStreamPath("temp_cache.dat").exists());
        assertFalse(app.getFileStreamPath("temp_cache.dat").exists());
        // With the file gone, a second call starts no loader, so the merge happens only once.
        service.startLoadIfNotFound("temp_cache.dat");
        assertNull(next(AudioCacheLoader.class));
    }

    @Test
    public void downloadForFileNoLongerCurrentGoesThroughUpdater() throws Exception {
        String uri = server.serve("/late.mp3", 200, "audio/mpeg", CacheTestServer.bytes(3000));
        AudioCacheService service = newService();
        service.switchToFile("first_cache.dat");
        service.download(uri);
        // The switch comes before the downloader runs, so its result belongs to a file that is no
        // longer current.
        service.switchToFile("second_cache.dat");
        runNext(FileDownloader.class);
        // The result does not land in the current map; an AudioCacheUpdater is started to write it
        // into first_cache.dat instead.
        assertFalse(service.hasItem(uri));
        runNext(AudioCacheUpdater.class);

        AudioCacheMap first = AudioCacheMap.readFile(app, "first_cache.dat");
        assertTrue(first.hasFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(uri));
        assertEquals(List.of("DOWNLOADED"), actions());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void loadKeepsDownloadRecordUnderEarlyStatusAndReportsUnreadableFile() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setItemPath("b.mp3", "/audio/b.mp3");
        saved.setItemFlag("b.mp3", true);
        saved.writeFile(app, "early_cache.dat");
        AudioCacheService service = newService();
        service.switchToFile("early_cache.dat");
        // Status is set before the load completes; the loaded record supplies cached and fileName
        // but keeps this status.
        service.setItemStatus("b.mp3", CacheItem.Status.PLAYING);
        runNext(AudioCacheLoader.class);
        CacheItem item = service.getCacheItem("b.mp3");
        assertTrue(item.cached);
        assertEquals("/audio/b.mp3", item.fileName);
        assertEquals(CacheItem.Status.PLAYING, item.status);

        List<Intent> errors = new ArrayList<>();
        // Registered only now, so errors from the earlier load are not counted.
        IntentFilter filter = new IntentFilter(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        // Content the loader cannot parse; it yields exactly one ERROR broadcast, and the earlier
        // file's items are dropped by the switch.
        Files.write(app.getFileStreamPath("bad_cache.dat").toPath(), "not a cache file\n".getBytes());
        service.switchToFile("bad_cache.dat");
        runNext(AudioCacheLoader.class);
        assertEquals(1, errors.size());
        assertFalse(service.hasItem("b.mp3"));
    }
}
