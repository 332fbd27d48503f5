/*
 * Runs one suite against both screens' playlist manager services; first() picks the class, action
 * prefix and static playlist accessors for the screen given as a parameter. Each test builds an
 * intent with that prefix, creates the service with Robolectric, calls onHandleIntent directly and
 * idles the main looper so the receiver records each broadcast as its short name plus an optional
 * status. Each manager class holds its current playlist behind static accessors, which tests seed
 * before EXPAND or SAVE and read afterwards. The tests cover expansion and saving, loading a fresh
 * or stale file, missing filenames, and cancelling an expansion blocked on a network fetch.
 */
package com.quavalin.blckpnklyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StandInServer;

/** Both screens' managers run the same jobs; each is given its own screen's names and arrays. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Unlike the actions, the extra keys share one prefix for both managers.
     */
    private static final String EXTRA = "com.quavalin.blckpnklyric.PlaylistManager.extra.";

    /**
     * "{0}" names each run after its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row gives the screen, its files array and the URI the expanded list must start
        // with.
        return Arrays.asList(new Object[][] {
                {"Audio563072", R.array.Audio563072_track_files, "tone_low.ogg"},
                {"Audio563101", R.array.Audio563101_track_files, "http://localhost:8000/audio/episode1.wav"}});
    }

    private final String screen;
    private final int filesResId;
    private final String firstUri;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final String file;

    public PlaylistManagerTest(String screen, int filesResId, String firstUri) {
        this.screen = screen;
        this.filesResId = filesResId;
        this.firstUri = firstUri;
        this.file = screen + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Adding 10 skips "broadcast.", so prefix+"broadcast.PLAYLIST_NOT_LOADED" with
                // STATUS "NOT_FOUND" is recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND".
                received.add(intent.getAction().substring(prefix().length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private boolean first() {
        return screen.equals("Audio563072");
    }

    private String prefix() {
        return first() ? Audio563072_PlaylistManager.getActionPrefix() : Audio563101_PlaylistManager.getActionPrefix();
    }

    private Playlist current() {
        return first() ? Audio563072_PlaylistManager.getCurrentPlaylist() : Audio563101_PlaylistManager.getCurrentPlaylist();
    }

    private void setCurrent(Playlist playlist) {
        if (first()) {
            Audio563072_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio563101_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Intent intent(String action, String filename) {
        // An explicit intent to the screen's manager class, with no data URI.
        Intent intent = new Intent(prefix() + "action." + action, null, app,
                first() ? Audio563072_PlaylistManager.class : Audio563101_PlaylistManager.class);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return intent;
    }

    private IntentService create(Intent intent) {
        return first() ? Robolectric.buildService(Audio563072_PlaylistManager.class, intent).create().get()
                : Robolectric.buildService(Audio563101_PlaylistManager.class, intent).create().get();
    }

    private void handle(IntentService manager, Intent intent) {
        if (first()) {
            ((Audio563072_PlaylistManager) manager).onHandleIntent(intent);
        } else {
            ((Audio563101_PlaylistManager) manager).onHandleIntent(intent);
        }
        // Broadcasts are queued on the main looper, so they reach the receiver only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void handle(Intent intent) {
        handle(create(intent), intent);
    }

    private Intent expandIntent(int filesResId) {
        // Seeds the current playlist with only a path; after expansion the list's id must equal
        // that path.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.path = screen + "/playlist_999088_823661";
        setCurrent(seed.build());
        Intent intent = intent("EXPAND", file);
        // The track arrays come from the argument, not the screen: offset 0 picks the first
        // screen's four arrays and offset 4 the second's, in the order of names.
        int first = filesResId == R.array.Audio563072_track_files ? 0 : 4;
        int[] arrays = {R.array.Audio563072_track_files, R.array.Audio563072_track_titles, R.array.Audio563072_track_descriptions,
                R.array.Audio563072_track_types, R.array.Audio563101_track_files, R.array.Audio563101_track_titles,
                R.array.Audio563101_track_descriptions, R.array.Audio563101_track_types};
        String[] names = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        for (int i = 0; i < 4; i++) {
            intent.putExtra(EXTRA + names[i], arrays[first + i]);
        }
        // Makes a PLAYLIST_SAVED follow PLAYLIST_EXPANDED and the file appear.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void expandBuildsTheScreensListAndSavesIt() {
        handle(expandIntent(filesResId));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received.toString());
        Playlist expanded = current();
        assertEquals(screen + "/playlist_999088_823661", expanded.id);
        assertEquals(firstUri, expanded.getItem(0).uri);
        // The first screen's arrays hold 4 tracks and the second's hold 2.
        assertEquals(first() ? 4 : 2, expanded.size());
        assertTrue(app.getFileStreamPath(file).exists());
    }

    @Test
    public void loadReadsASavedListFreshOrReportsWhyNot() throws Exception {
        // The first LOAD runs before anything is saved and is expected to report NOT_FOUND.
        handle(intent("LOAD", file));
        Playlist saved = new Playlist.PlaylistBuilder("X/saved", null)
                .addTracks(new String[] {"a.ogg"}, new String[] {"A"}, new String[0], new String[] {"asset"}).build();
        setCurrent(saved);
        handle(intent("SAVE", file));
        handle(intent("LOAD", file));
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_SAVED, PLAYLIST_LOADED]", received.toString());
        // LOAD replaces the current playlist with a new object holding the same tracks.
        assertNotSame(saved, current());
        assertTrue(saved.hasSameTracks(current()));

        // Sleeping 5 ms makes the file older than the 1 ms age limit below, so the fourth
        // broadcast reports STALE.
        Thread.sleep(5);
        Intent load = intent("LOAD", file);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        handle(load);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", received.get(3));
    }

    @Test
    public void missingFilenameGivesAnError() {
        // A LOAD without the extra and a SAVE with an empty filename and no current playlist each
        // give a single ERROR broadcast.
        handle(intent("LOAD", null));
        setCurrent(null);
        handle(intent("SAVE", ""));
        assertEquals("[ERROR:ERROR_LOADING, ERROR:ERROR_SAVING]", received.toString());
    }

    /** The feed request is held by a loopback proxy that never answers until CANCEL arrives. */
    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        final CountDownLatch fetching = new CountDownLatch(1);
        // Binds a free loopback port with a backlog of one, enough for the single request.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepts one connection, signals, reads the request and then waits without answering;
            // interrupting ends the wait, and the errors that ending causes are ignored.
            Thread acceptor = new Thread(() -> {
                try (Socket held = proxy.accept()) {
                    fetching.countDown();
                    held.getInputStream().read(new byte[1 << 16]);
                    Thread.sleep(10000);
                } catch (Exception ignored) {
                }
            });
            acceptor.start();
            // Routes plain http through the proxy; the empty nonProxyHosts overrides the JDK
            // default, which skips the proxy for localhost, where the tracks are hosted.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            System.setProperty("http.nonProxyHosts", "");
            // Uses the second screen's arrays for both screens because their track URIs are http
            // ones, so expansion has something to fetch.
            final Intent expand = expandIntent(R.array.Audio563101_track_files);
            final IntentService manager = create(expand);
            // onHandleIntent blocks on the held request, so it runs on a worker while this thread
            // cancels.
            Thread worker = new Thread(() -> {
                if (first()) {
                    ((Audio563072_PlaylistManager) manager).onHandleIntent(expand);
                } else {
                    ((Audio563101_PlaylistManager) manager).onHandleIntent(expand);
                }
            });
            worker.start();
            // Only after the proxy has taken the connection is the expansion known to be
            // mid-fetch.
            assertTrue(fetching.await(5, TimeUnit.SECONDS));
            // The cancel goes through onStartCommand while onHandleIntent is still busy on the
            // worker.
            manager.onStartCommand(intent("CANCEL", null), 0, 2);
            // Bounded waits keep a stuck worker from hanging the run; the interrupt releases the
            // acceptor.
            worker.join(5000);
            acceptor.interrupt();
        } finally {
            // Cleared in finally so later tests are not sent through a closed proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The cancelled expansion must end in a single error, with neither PLAYLIST_EXPANDED nor
        // PLAYLIST_SAVED.
        assertEquals("[ERROR:CANCELLED_EXPANDING]", received.toString());
    }
}
