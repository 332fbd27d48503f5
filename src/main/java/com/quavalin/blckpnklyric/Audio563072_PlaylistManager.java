/*
 * Work arrives as intents that the IntentService worker thread handles one at a time, except
 * CANCEL, which onStartCommand acts on at once on the main thread by setting a flag and cancelling
 * the live store or builder. LOAD reads a stored playlist and checks its age, EXPAND rebuilds the
 * current playlist with tracks from resource arrays and can chain into a save, and SAVE writes the
 * current playlist. The static currentPlaylist carries state between the steps, and other
 * components read the persisted status through readStatus.
 */
package com.quavalin.blckpnklyric;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Audio563072 screen's playlist manager, the twin of Audio563101_PlaylistManager: LOAD,
 * EXPAND and SAVE run one at a time on the worker thread, results go out as local broadcasts and
 * the status is mirrored into SharedPreferences.
 */
public class Audio563072_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each short-lived service instance and is shared with callers of the
     * static accessors; inside the service only a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio563072_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Both are stored here before use, so a CANCEL or onDestroy on the main thread can reach the
     * object the worker is using.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by CANCEL and never cleared, so any LOAD or EXPAND still queued on this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio563072_PlaylistManager() {
        super("Audio563072_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isLoading() || playlistStore.isSaving())) {
            // Marking the store CANCELLED is what loadPlaylist's isCancelled check and the LOAD
            // handler's later check see.
            playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        // A builder that is still running or pending is cancelled, so the EXPAND handler's
        // isCancelled check can see it.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onStartCommand runs at once on the main thread, while
        // onHandleIntent would reach this intent only after the queued work. The intent is still
        // passed to super and queued, but onHandleIntent matches no action for it and does
        // nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name fails at once; broadcastError leaves FILENAME out when the
            // name is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Without the max-age extra the 24-hour default applies; createLoadIntent always sets
            // 0, which turns the check off.
            final Playlist playlist = loadPlaylist(filename,
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS));
            // Checked after the load returns, so a cancel that arrived meanwhile overrides even a
            // FRESH result, and currentPlaylist stays as it was.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                currentPlaylist = playlist;
                final Intent broadcastIntent = newBroadcast(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                // Reached when loadPlaylist returned null; EXTRA_STATUS then tells why, e.g.
                // STALE, NOT_FOUND or ERROR_LOADING.
                final Intent broadcastIntent = newBroadcast(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so the copy below and the error broadcasts use one seed even if
            // currentPlaylist is replaced meanwhile.
            final Playlist seed = currentPlaylist;
            if (seed == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            // When this block is skipped, cancelled is true, and the || in the check below then
            // never reads playlistExpander from an earlier run.
            if (!cancelled) {
                // A missing resource id extra makes getStringArray throw NotFoundException.
                final Resources resources = getResources();
                // The builder keeps the seed's id and name and copies its metadata; addTracks then
                // takes four string arrays, looked up in resources by the ids in the extras.
                final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(seed.id, seed.name);
                playlistExpander = expander;
                expander.author = seed.author;
                expander.artwork = seed.artwork;
                expander.description = seed.description;
                expander.genre = seed.genre;
                expander.shuffleMode = seed.shuffleMode;
                expander.repeatMode = seed.repeatMode;
                expandedPlaylist = expander.addTracks(
                        resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0)),
                        resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)),
                        resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)),
                        resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0))).build();
            }
            // Checked after build(), so a cancel during expansion suppresses EXPANDED.
            if (cancelled || playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, seed.id);
            } else if (expandedPlaylist != null) {
                // The status is set and AudioService is told before currentPlaylist changes and
                // the broadcast goes out, so a receiver that reads the status sees EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                currentPlaylist = expandedPlaylist;
                final Intent broadcastIntent = newBroadcast(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null FILENAME passes this test, so with the save flag set, savePlaylist gets
                // null and reports ERROR_SAVING; an empty name skips the save. A save here moves
                // the status on from EXPANDED to SAVED or ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, seed.id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds without consulting the cancelled flag; a null
            // playlist ends as ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * Returns the playlist only when it is FRESH. Otherwise it returns null and leaves the status
     * at STALE, NOT_FOUND or ERROR_LOADING, or at LOADING when the store reports cancelled or
     * failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new store is made for each load and stored in the field before load(), so a cancel can
        // reach it.
        playlistStore = new Playlist.PlaylistStore();
        try {
            // The time is taken before reading, so the age is measured against the moment the load
            // began.
            final long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                // Example with the default maximum of 86,400,000: a timestamp two hours old gives
                // an age of 7,200,000, within range, so FRESH; a timestamp in the future gives a
                // negative age, so STALE.
                final long ageMillisecs = now - playlistStore.timestamp;
                // A max age of 0 or less turns the age check off.
                if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                    final Playlist playlist = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before the LOAD handler's cancel
                    // check runs.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /** Sets the status to SAVED, or to ERROR_SAVING with an error broadcast. */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // The status becomes SAVING before the store field changes, and onDestroy skips
            // cancelling while the status is SAVING, so this save is left alone.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = newBroadcast(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then commit() writes synchronously, so readStatus in another
     * component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(STATUS_PREFS_KEY, status.name()).commit();
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException for
     * a stored name that isn't a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        return PlaylistStatus.valueOf(context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** True once the current list has been written out. */
    static boolean isSaved(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.SAVED;
    }

    /** A max age of 0 disables the freshness check. */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio563072_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static Intent newBroadcast(String action) {
        final Intent intent = new Intent(action);
        // LocalBroadcastManager matches categories as IntentFilter does: every category on the
        // intent must appear in the receiver's filter, so receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = newBroadcast(BROADCAST_ERROR);
        // The status name tells receivers which step failed; FILENAME and PLAYLIST_ID are added
        // only when known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private static final String PACKAGE_NAME = "com.quavalin.blckpnklyric";
    private static final String APP_NAME = "Audio563072";

    /** Matches both the action and the broadcast names. */
    public static String getActionPrefix() {
        return PACKAGE_NAME + "." + APP_NAME + ".PlaylistManager.";
    }

    /**
     * E.g. com.quavalin.blckpnklyric.Audio563072.PlaylistManager.action.LOAD; APP_NAME keeps these
     * apart from the twin manager's actions.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** Extras are shared by both managers: no APP_NAME. */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, one day, used when a LOAD intent carries no max age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L;
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Includes APP_NAME, so each manager keeps its status in its own preferences file even though
     * the two share the extras.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + "." + APP_NAME + ".PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";
}
