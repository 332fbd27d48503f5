/*
 * Unit-tests Playlist navigation, shuffling, identity checks and round-tripping through
 * PlaylistStore. build() makes a list of size asset tracks named t0.ogg, t1.ogg and so on, using
 * the file names as titles and giving no descriptions. Two lists built alike show how
 * hasSameTracks (same tracks in the same order), matches (same non-null id, whatever the order)
 * and isIdentical differ.
 */
package com.quavalin.blckpnklyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist build(String id, int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".ogg";
            types[i] = "asset";
        }
        // addTracks takes files, titles, descriptions and types; an empty descriptions array is
        // accepted.
        return new Playlist.PlaylistBuilder(id, null).addTracks(files, files, new String[0], types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Without repeat, previous fails at index 0, and both triggers fail at the last index and
        // leave it at 2.
        Playlist p = build("A/list", 3);
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.PlaylistTrigger.AUTOMATIC));
        assertFalse(p.next(Playlist.PlaylistTrigger.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK: an automatic next stays on track 2 to replay it, while a manual next still
        // moves from 1 to 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.PlaylistTrigger.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(1);
        assertTrue(p.next(Playlist.PlaylistTrigger.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.PlaylistTrigger.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        // An empty list has index -1, returns null for any item and refuses both moves.
        Playlist empty = build("A/empty", 0);
        assertFalse(empty.next(Playlist.PlaylistTrigger.MANUAL) || empty.previous());
        assertEquals(-1, empty.getCurrentIndex());
        assertNull(empty.getItem(0));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndIdentityRulesHold() {
        // With 20 tracks a shuffle that keeps the original order is unlikely, which the
        // hasSameTracks assertion after shuffling depends on.
        Playlist p = build("A/list", 20);
        Playlist copy = build("A/list", 20);
        p.setCurrentIndex(7);
        AudioItem current = p.getCurrentItem();
        assertTrue(p.hasSameTracks(copy));
        p.shuffle();
        // The current item survives the shuffle, and the current index moves to wherever that item
        // landed.
        assertEquals(current, p.getCurrentItem());
        assertEquals(p.getCurrentIndex(), p.indexOf(current));
        // The unshuffled copy still holds t7.ogg at index 7.
        assertEquals(7, copy.indexOfUri(current.uri));
        assertFalse(p.hasSameTracks(copy));
        assertTrue(p.matches(copy) && copy.matches(p));
        assertFalse(p.isIdentical(copy));

        assertFalse(p.matches(null));
        assertFalse(p.matches(build("B/list", 20)));
        // Lists with a null id never match, even when built identically.
        assertFalse(build(null, 1).matches(build(null, 1)));
    }

    @Test
    public void savedPlaylistComesBackWhole() throws IOException {
        // The context builder takes a path; the loaded list's asset folder must come back as its
        // first segment, "Audio563072".
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio563072/playlist_test";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = builder.addTracks(app, R.array.Audio563072_track_files, R.array.Audio563072_track_titles,
                R.array.Audio563072_track_descriptions, R.array.Audio563072_track_types).build();
        saved.setCurrentIndex(3);
        // Saves under a file name in the app's storage; the new store reads the same name back.
        new Playlist.PlaylistStore(saved).save(app, "test.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "test.json");
        // The timestamp is expected to be set at save time, within the last minute.
        assertTrue(System.currentTimeMillis() - store.timestamp < 60000);
        Playlist loaded = store.toPlaylist(app);
        assertNotSame(saved, loaded);
        assertTrue(loaded.matches(saved) && loaded.hasSameTracks(saved));
        assertEquals("Audio563072", loaded.assetFolder);
        assertEquals(saved.ownerClassName, loaded.ownerClassName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(3, loaded.getCurrentIndex());
        assertTrue(loaded.getCurrentItem().matches(saved.getCurrentItem()));
        // The player state is expected to come back as Stopped.
        assertEquals(AudioService.State.Stopped, loaded.playerState);
    }
}
