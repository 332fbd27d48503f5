/*
 * Robolectric tests for AudioService playback: each test sends play, pause, stop, next and
 * previous intents through a ServiceController. They check the state and error broadcasts, the
 * now-playing text and the playlist's index and state. ShadowMediaPlayer reports every source as
 * 1000 ms long with no preparation delay, so idling the looper 1100 ms lets a track end and
 * exercises the repeat modes. setUp builds the playlist from the Audio563072 resource arrays and
 * gives it to the service. send starts each command with a new start id and idles the looper so
 * broadcasts are delivered before the asserts.
 */
package com.quavalin.blckpnklyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PACKAGE = "com.quavalin.blckpnklyric.";
    /**
     * Values of EXTRA_STATE in order; every broadcast without that extra is taken as an error and
     * goes to errors.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void setUp() {
        // Duration 1000 ms and preparation delay 0 for every data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(AudioService.EXTRA_STATE)) {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                } else {
                    errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                }
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio563072/playlist_999088_823661_563072";
        playlist = builder.addTracks(app, R.array.Audio563072_track_files, R.array.Audio563072_track_titles,
                R.array.Audio563072_track_descriptions, R.array.Audio563072_track_types).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // Commands that need no track pass -1.
        intent.putExtra(PACKAGE + "extra.TRACK_INDEX", index);
        // Pre-incrementing gives each command its own start id, starting at 1.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastState() {
        // Fails with an exception if no state was broadcast yet.
        return states.get(states.size() - 1);
    }

    @Test
    public void playPauseResumeStop() {
        send(service.getPlayAction(), 1);
        // With no preparation delay, one play yields Preparing then Playing within a single idle.
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("High Tone", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, playlist.playerState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Tapping the notification reopens the Audio563072 activity in the package of
        // Audio563072_PlaylistManager.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio563072_PlaylistManager.class.getPackage().getName() + ".Audio563072",
                reopen.getComponent().getClassName());

        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        send(service.getPlayAction(), 1);
        // Resuming the same index goes straight from Paused to Playing, without a new Preparing.
        assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertFalse(service.isTrackLoaded());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndTrackEndFollowTheModes() {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 3);
        // With ALL_TRACKS, next from index 3, the last track, wraps to 0.
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals("Stand-in Radio", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        states.clear();
        // 1100 ms passes the 1000 ms duration, so the track ends and ONE_TRACK restarts index 3
        // with a fresh Preparing and Playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals("[Preparing, Playing]", states.toString());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        // With repeat off, track 2 ends and playback moves on to index 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Stand-in Radio", service.getNowPlayingText());
        // Next at the last index with repeat off stays at 3; when that track ends, playback stops.
        send(service.getNextAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void failingTrackReportsErrorAndSkipsToTheNext() {
        // Makes setting this URL as the data source throw, as a refused connection would.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/audio/remote.wav"),
                new IOException("refused"));
        send(service.getPlayAction(), 2);
        // The error names the failing track's title, and playback skips to index 3.
        assertEquals("[Cannot play Remote Tone]", errors.toString());
        assertEquals("Stand-in Radio", service.getNowPlayingText());
        assertEquals("Playing", lastState());
        // The error count is back to 0 once the next track plays.
        assertEquals(0, service.errorCount);
    }

    @Test
    public void downloadThenPlayReloadsItsPlaylistFirst() throws IOException {
        new Playlist.PlaylistStore(playlist).save(app, "Audio563072_playlist.json");
        // With no playlist set, the play intent must bring its own way to load one.
        service.setPlaylist(null);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(PACKAGE + "extra.TRACK_INDEX", 0);
        play.putExtra(PACKAGE + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(PACKAGE + "extra.TITLE", "High Tone");
        play.putExtra(PACKAGE + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio563072_PlaylistManager.createLoadIntent(app, "Audio563072_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // Nothing is played until the playlist has been loaded.
        assertTrue(states.isEmpty());

        // Sending the PendingIntent started the playlist manager, whose handler the test runs
        // itself.
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Audio563072_PlaylistManager.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        // The reloaded playlist has the same id, and the pending play then goes ahead.
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("High Tone", service.getNowPlayingText());
        assertEquals("Playing", lastState());
    }
}
