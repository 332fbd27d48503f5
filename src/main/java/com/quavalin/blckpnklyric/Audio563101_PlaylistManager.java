/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent picks a branch by action. LOAD reads a stored playlist
 * through a PlaylistStore and checks its age, EXPAND builds a new playlist from the static current
 * playlist plus resource string arrays, and SAVE writes the current playlist. The static
 * currentPlaylist is replaced by a successful LOAD or EXPAND, and EXPAND and SAVE read it as
 * input, so a LOAD or setCurrentPlaylist has to come first. Each status change goes through
 * setStatus, which also writes it to shared preferences for readStatus and the is... helpers,
 * while CANCEL is handled in onStartCommand so it can reach a store or builder that is still
 * running.
 */
package com.quavalin.blckpnklyric;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio563101_PlaylistManager extends IntentService {

    /**
     * Playlist shared by every instance and caller; LOAD and EXPAND replace it only on success,
     * and EXPAND and SAVE use it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio563101_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio563101_PlaylistManager.currentPlaylist;
    }

    /**
     * Latest status written by setStatus, starting at UNKNOWN; it is volatile because onDestroy
     * reads it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Store of the most recent load or save, kept in a field so CANCEL and onDestroy can set its
     * state to CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * Builder made by the latest EXPAND, kept so CANCEL and onDestroy can cancel it; it stays set
     * after the expand ends.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set by CANCEL and never cleared in this instance; LOAD checks it after loading and EXPAND
     * checks it before building.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio563101_PlaylistManager() {
        super("Audio563101_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, because every branch of onHandleIntent ends in a
        // broadcast through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Unless the status is SAVING, a store that is still loading or saving is marked CANCELLED, so
     * a save in progress keeps its store state; a running or pending builder is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING &&
                (this.playlistStore != null) &&
                (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
            this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (this.playlistExpander != null &&
                (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread for each start, before the intent is queued, so CANCEL takes effect
     * while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stops the service, so onDestroy also cancels whatever is still active.
                stopSelf();
            }
        }
        // Queues the intent for onHandleIntent, including a CANCEL intent, which matches none of
        // the branches there and is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one queued intent at a time on the worker thread; null intents and unknown actions
     * do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a stored playlist counts as fresh for one day;
                // createLoadIntent passes 0, which loadPlaylist treats as no age limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so a playlist that was read
                    // is still discarded; the builder checked here may be left over from an
                    // earlier EXPAND in this instance.
                    if (cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The playlist is non-null only when the store was FRESH; otherwise the
                    // NOT_LOADED broadcast carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                    // when the store reported failure without throwing.
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers can read the new playlist
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so the playlist used for the expand does not change even if the
                // static field is replaced meanwhile.
                final Playlist currentPlaylist = Audio563101_PlaylistManager.currentPlaylist;
                // With nothing to expand, the error broadcast carries neither a filename nor a
                // playlist id.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final Playlist expandedPlaylist;
                // A CANCEL that arrived before this point skips building; expandedPlaylist stays
                // null, so the checks below still run.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    expandedPlaylist = null;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (this.playlistExpander != null) {
                            // Each id must name a string array resource; a missing extra gives 0,
                            // and getStringArray throws Resources.NotFoundException for an id it
                            // cannot resolve, which leaves the status at EXPANDING.
                            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The builder is created with the current id and name, and the
                            // remaining metadata is copied here so the expanded playlist keeps it.
                            final Playlist.PlaylistBuilder expander = this.playlistExpander;
                            expander.author = currentPlaylist.author;
                            expander.artwork = currentPlaylist.artwork;
                            expander.description = currentPlaylist.description;
                            expander.genre = currentPlaylist.genre;
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            expander.repeatMode = currentPlaylist.repeatMode;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }
                else {
                    expandedPlaylist = null;
                }
                // Cancelling the builder during addTracks or build wins over any playlist it
                // produced, so that playlist is dropped.
                if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the expanded playlist before it replaces
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // The static playlist is replaced before this broadcast is sent, matching the
                    // LOAD order.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio563101_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // A null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING
                    // set it reaches savePlaylist, which reports ERROR_SAVING.
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean shouldSave = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (shouldSave) {
                        // sets STATUS to SAVING, SAVED or ERROR_SAVING
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; a null playlist or missing filename leads to
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // sets STATUS to SAVING, SAVED or ERROR_SAVING
                this.savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the store loaded without cancellation or failure and was young
     * enough; every other outcome returns null, with the status saying why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new store for each load, put in the field before loading so CANCEL and onDestroy
        // cancel this load and not an older one.
        this.playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (this.playlistStore != null) {
            try {
                // Captured before the load, so the time spent loading does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    final long ageMillisecs = now - this.playlistStore.timestamp;
                    // With a limit of 86,400,000 ms, a store stamped 90,000,000 ms before now is
                    // STALE; a timestamp later than now gives a negative age and is also STALE,
                    // while a limit of 0 or less accepts any age.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        // creates the playlist object
                        playlist = this.playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent replaces
                        // currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first for a missing file to report NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saving succeeds only for a non-null playlist and a non-empty filename with no IOException;
     * each other path falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The store goes in the field while the status is SAVING, so onDestroy leaves its
            // state alone, but CANCEL still marks it CANCELLED.
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Returning here keeps a successful save from reaching the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // if there is any error:
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first and then persists the name with commit, which writes synchronously,
     * so readStatus called right after returns from this method sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPref = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException for a
     * stored name that matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // reads the status from the regular saved preferences
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(STATUS_PREFS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status, which keeps its last value after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age is 0, so the loaded playlist is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio563101_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The current status goes into every error broadcast so receivers can tell which stage failed;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // ACTION

    private static final String PACKAGE_NAME = "com.quavalin.blckpnklyric";

    /**
     * Used in the action, broadcast and preference names but not in EXTRA_PREFIX, so extra keys
     * have the form PACKAGE_NAME.PlaylistManager.extra.NAME.
     */
    private static final String APP_NAME = "Audio563101";

    /**
     * getActionPrefix below stops before the action. segment, so it prefixes both the action and
     * the broadcast strings.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + "." + APP_NAME + ".PlaylistManager.action.";
    public static String getActionPrefix() {
        return PACKAGE_NAME + "." + APP_NAME + ".PlaylistManager.";
    }
    /*
        com.quavalin.blckpnklyric.Audio563101.PlaylistManager.action.LOAD
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    /*
        com.quavalin.blckpnklyric.Audio563101.PlaylistManager.action.EXPAND
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    /*
    com.quavalin.blckpnklyric.Audio563101.PlaylistManager.action.SAVE
 */
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    /*
        com.quavalin.blckpnklyric.Audio563101.PlaylistManager.action.CANCEL
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // BROADCAST

    private static final String BROADCAST_PREFIX = PACKAGE_NAME + "." + APP_NAME + ".PlaylistManager.broadcast.";
    /*
        com.quavalin.blckpnklyric.Audio563101.PlaylistManager.broadcast.PLAYLIST_LOADED
         */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /*
        com.quavalin.blckpnklyric.Audio563101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
         */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /*
        com.quavalin.blckpnklyric.Audio563101.PlaylistManager.broadcast.PLAYLIST_EXPANDED
         */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /*
            com.quavalin.blckpnklyric.Audio563101.PlaylistManager.broadcast.PLAYLIST_SAVED
             */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /*
    com.quavalin.blckpnklyric.Audio563101.PlaylistManager.broadcast.ERROR
         */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // EXTRA

    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    /**
     * The default time limit for considering a saved playlist fresh.
     * Equivalent to 1 day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L;
    /*
        com.quavalin.blckpnklyric.PlaylistManager.extra.MAX_AGE_MILLISECS
         */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /*
        com.quavalin.blckpnklyric.PlaylistManager.extra.FILENAME
         */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Carries PlaylistStatus.name() on NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /*
            com.quavalin.blckpnklyric.PlaylistManager.extra.FILES_RES_ID
             */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Like FILES_RES_ID, the titles, descriptions and track-types extras hold string array
     * resource ids that EXPAND reads, with 0 when absent.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Set to playlist.id on LOADED and EXPANDED broadcasts, and on error broadcasts that have a
     * current playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * whether to save the playlist after expanding it. Has no effect if the
     * EXTRA_FILENAME is empty
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // SAVE

    private static final String PREFS_NAME = PACKAGE_NAME + "." + APP_NAME + ".PlaylistManager";

    /**
     * Key under PREFS_NAME holding PlaylistStatus.name(). setStatus writes it and
     * readStatus reads it.
     */
    private static final String STATUS_PREFS_KEY = "STATUS";
}
