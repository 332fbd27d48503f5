/*
 * Holds an ordered track list with a current position, plus the repeat and shuffle modes that
 * steer next and previous. PlaylistBuilder turns a screen's parallel resource arrays into a
 * Playlist. It fetches each podcast feed entry over HTTP and parses the feed's RSS items into
 * remote-file tracks, and it can be cancelled from another thread during a fetch. PlaylistStore
 * writes a Playlist and a timestamp to a private JSON file and reads it back; load must run before
 * toPlaylist, which rebuilds the list from the parsed JSON. Both helpers fill the list's private
 * items and currentIndex directly.
 */
package com.quavalin.blckpnklyric;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and play modes. The screens and AudioService
 * share one instance and change it in place on the main thread.
 */
public class Playlist {

    /**
     * OFF stops at either end. ONE_TRACK repeats the current track only when it ends by itself.
     * ALL_TRACKS wraps around in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Shuffling reorders the list itself, so both modes step through the current order. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where a list comes from: AUTOMATIC lists are built from a screen's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL is the user's next; AUTOMATIC is the end of a track. */
    public enum PlaylistTrigger { MANUAL, AUTOMATIC }

    /** Stable across saving, loading and expanding: the builder's path unless an id is given. */
    public String id;
    public String name;
    public String author;
    public String artwork;
    public String description;
    public String genre;
    /** The first segment of the id, e.g. "Audio563072": asset track uris are relative to it. */
    public String assetFolder;
    /** The screen that shows this list, reopened from the playback notification. */
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Stored with the list for other code to read and set; nothing in this class changes it.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Owned by this list. PlaylistBuilder.build and PlaylistStore.toPlaylist fill it directly, and
     * every index method checks against its current size.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track. setCurrentIndex keeps it at -1 or a valid index, while next,
     * previous and shuffle move it themselves.
     */
    private int currentIndex = -1;

    /**
     * Takes the text before the first slash as the asset folder and names a class of this package
     * after it as the owner screen. For example, id "Audio563072/list" gives folder "Audio563072"
     * and owner "com.quavalin.blckpnklyric.Audio563072". A null id, an id without a slash or an id
     * starting with a slash leaves both null.
     */
    private Playlist(String id) {
        this.id = id;
        int slash = id == null ? -1 : id.indexOf('/');
        if (slash > 0) {
            assetFolder = id.substring(0, slash);
            ownerClassName = Playlist.class.getPackage().getName() + "." + assetFolder;
        }
    }

    public int size() {
        return items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null both for an index out of range and for a track that has no uri.
     */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Only a valid index is kept; anything else leaves no current track. */
    public void setCurrentIndex(int index) {
        // For example, on a three-track list both 3 and -2 leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    /**
     * Linear search using AudioItem.matches, where the first match wins if the list holds
     * duplicates. A null item finds nothing.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (item != null && item.matches(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact string comparison, where the first match wins. A null uri finds nothing, and tracks
     * whose uri is null are never matched.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list: equal ids. Lists without an id match nothing. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        // The identity short-cut comes first, then the length check, so the pairwise loop never
        // reads past either list.
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reference identity only, unlike matches (equal ids) and hasSameTracks (equal contents).
     */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * Moves to the next track. At the end of a track ONE_TRACK stays on it; past the last track
     * only ALL_TRACKS wraps to the first. Returns false when there is no track to move to.
     */
    public boolean next(PlaylistTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds the track only on an automatic end, and a manual next steps on as usual.
        // With no current track the hold is skipped, so from -1 the index moves to 0 because -1 +
        // 1 = 0 is in range.
        if (trigger != PlaylistTrigger.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With three tracks the index goes 0, 1, 2. From 2, ALL_TRACKS goes back to 0, while OFF
        // and ONE_TRACK return false and leave the index at 2.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Moves back one track; before the first only ALL_TRACKS wraps to the last. */
    public boolean previous() {
        // From 0 or -1 the only possible move is the ALL_TRACKS wrap; for example, three tracks at
        // 0 go to 2.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        // The current item is remembered before reordering and found again afterwards by
        // List.indexOf, which compares with AudioItem's equals. With no current track, the index
        // stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        currentIndex = current != null ? items.indexOf(current) : -1;
    }

    /** True if an entry must be fetched and expanded at run time. Reads resources only. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only pairs present in both arrays are checked, and an expandable type counts only when
        // its file entry is non-empty.
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if (AudioItem.TrackType.parse(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Shared lists are changed in place on the main thread only; a call from elsewhere is logged. */
    public static void checkState() {
        // Only logs; it neither throws nor changes any state.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w("Playlist", "playlist compared off the main thread");
        }
    }

    /**
     * Builds a list from the track arrays of a screen. A podcast entry is fetched and becomes one
     * track per feed item; that part runs on a worker thread and can be cancelled from another.
     */
    public static class PlaylistBuilder {
        /**
         * Becomes the built list's id when the builder's own id is null.
         */
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String author;
        public String artwork;
        public String description;
        public String genre;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * started is set once and never cleared, and running is true only while addTracks
         * executes. These flags are volatile because cancel and the status getters run on threads
         * other than the one building.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Sticky once set, and it is only read by build.
         */
        private volatile boolean failed;
        /**
         * The connection of the feed being fetched, published so that cancel can disconnect it. It
         * is not cleared after the fetch ends.
         */
        private volatile HttpURLConnection connection;

        /**
         * The context is not used. id and name stay null, so build falls back to path for the id.
         */
        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Resolves the four resource arrays and delegates; the arrays pair up by index.
         */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * May be called more than once, and tracks accumulate in order. files sets the loop
         * length, while shorter titles, descriptions or types read as null through at. After a
         * cancel the loop stops before the next entry and keeps what was already added. running is
         * cleared in finally, so isRunning drops even if an exception escapes.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(at(trackTypes, i));
                    if (type.isExpandable()) {
                        // The entry's own title and description are dropped, because each feed
                        // item brings its own.
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Guards against shorter parallel arrays; for example, index 3 of a two-element array
         * gives null.
         */
        private static String at(String[] array, int i) {
            return i < array.length ? array[i] : null;
        }

        /** One remote-file track per feed item with an enclosure. A failed fetch fails the build. */
        private void addFeed(String url) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Published before connect, so cancel can reach this connection from this point
                // on.
                connection = conn;
                // A ten-second limit on both connecting and reading turns a stalled server into an
                // IOException, which marks the build failed.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.connect();
                // A cancel that came while connecting found nothing to disconnect yet.
                if (cancelled) {
                    conn.disconnect();
                    return;
                }
                InputStream in = conn.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    AudioItem item = null;
                    // cancelled is checked on every event, so a cancel ends parsing at the next
                    // event. An item start tag opens a fresh track, and its enclosure, title and
                    // description tags fill it. Title and description tags outside an item, such
                    // as the channel's own, are ignored because item is null there.
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                            item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE_FILE);
                        } else if (event == XmlPullParser.START_TAG && item != null && "enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.START_TAG && item != null && "title".equals(tag)) {
                            // nextText consumes the text and leaves the parser on the matching end
                            // tag, so the loop's next call skips past it.
                            item.title = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && item != null && "description".equals(tag)) {
                            item.description = parser.nextText();
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                            // An item is kept only if an enclosure supplied a url; items without
                            // one are dropped.
                            if (item != null && item.uri != null) {
                                items.add(item);
                            }
                            item = null;
                        }
                    }
                } finally {
                    in.close();
                    conn.disconnect();
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // A disconnect from cancel() can break the reading thread with any exception.
                if (!cancelled) {
                    Log.w("Playlist", "feed " + url + " failed", e);
                    failed = true;
                }
            }
        }

        public boolean isPending() {
            // True until the first addTracks call, and it never becomes true again.
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops the entries still to come and aborts a fetch in progress. */
        public void cancel() {
            // The flag is set before disconnecting, so the catch in addFeed sees it and treats the
            // broken read as a cancel rather than a failure.
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        /** Null when a feed could not be fetched or read. */
        public Playlist build() {
            // A cancelled build is not refused: it yields whatever tracks were gathered before the
            // cancel.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(id != null ? id : path);
            playlist.name = name;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.genre = genre;
            // Only a non-null value replaces the owner that the constructor derived from the id.
            if (ownerClassName != null) {
                playlist.ownerClassName = ownerClassName;
            }
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The tracks are copied, so later addTracks calls do not change a list already built.
            playlist.items.addAll(items);
            // An empty list gets -1 here instead of 0.
            playlist.setCurrentIndex(0);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The track that was first stays current but ends up at a random position.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Keeps a playlist and the time it was saved as JSON in the app's private files. The state
     * may be set to CANCELLED from another thread and is not overwritten after that.
     */
    public static class PlaylistStore {
        /**
         * CANCELLED is terminal, because setState never leaves it. FAILED, LOADED and SAVED are
         * replaced by the next load or save.
         */
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel set from another thread is seen by the read loop in load.
         */
        public volatile State state = State.IDLE;
        /**
         * A System.currentTimeMillis value, set by save and read back by load.
         */
        public long timestamp;
        /**
         * Set only by the one-argument constructor, and save needs it.
         */
        private Playlist playlist;
        /**
         * Filled by load and read by toPlaylist.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        private void setState(State newState) {
            // Once cancelled, a store cannot report any later load or save.
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        /** A missing file throws FileNotFoundException; an unreadable one IOException. */
        public void load(Context context, String filename) throws IOException {
            // Reading stops between 8192-byte chunks once cancelled. A cancelled load then returns
            // without parsing or throwing, and json keeps its previous value.
            setState(State.LOADING);
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8 to match save. A missing or non-numeric timestamp is reported
                // like malformed JSON, as not a saved playlist.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(filename + " is not a saved playlist", e);
            }
            setState(State.LOADED);
        }

        /** The loaded list, already expanded: nothing is fetched. */
        public Playlist toPlaylist(Context context) throws IOException {
            // The context is unused and the state is not changed. Missing text keys become null,
            // and ownerClassName falls back to the owner derived from the saved id. An unknown
            // mode or track-type name makes valueOf throw IllegalArgumentException, which is
            // reported as IOException. A saved currentIndex that is now out of range becomes -1
            // through setCurrentIndex.
            try {
                Playlist p = new Playlist(json.optString("id", null));
                p.name = json.optString("name", null);
                p.author = json.optString("author", null);
                p.artwork = json.optString("artwork", null);
                p.description = json.optString("description", null);
                p.genre = json.optString("genre", null);
                p.ownerClassName = json.optString("ownerClassName", p.ownerClassName);
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                p.setCurrentIndex(json.getInt("currentIndex"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("saved playlist is incomplete", e);
            }
        }

        /**
         * The track order and currentIndex are saved as they stand, so a shuffled order is
         * restored as shuffled. Null fields are left out, because JSONObject.put with a null value
         * removes the key, and toPlaylist reads missing keys back as null.
         */
        public void save(Context context, String filename) throws IOException {
            setState(State.SAVING);
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                // Taken before writing, so the store's timestamp equals the one in the file.
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("author", playlist.author)
                        .put("artwork", playlist.artwork).put("description", playlist.description)
                        .put("genre", playlist.genre).put("ownerClassName", playlist.ownerClassName)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", array);
                // MODE_PRIVATE replaces an existing file of that name instead of appending to it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            }
            setState(State.SAVED);
        }
    }
}
