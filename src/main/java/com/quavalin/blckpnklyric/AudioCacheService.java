/*
 * Keeps the in-memory audio cache map for one named cache file and drives separate loader, saver,
 * updater and downloader services, sending requests out by intent and taking their replies back
 * through four local-broadcast receivers that onCreate registers and onDestroy unregisters.
 * Requests arrive through onStartCommand actions or through the public methods. Maps are shared
 * through a static name-to-map registry. savingFileName and loadingFileName stop a second save or
 * load of a name already in flight, and pendingLoadFileName holds a load until the saver answers.
 * lastChangeTime and lastSaveTime decide whether saveCurrentCache writes anything, and
 * activeDownloadCount keeps the service in the foreground with a progress notification until the
 * counted downloads have ended.
 */
package com.quavalin.blckpnklyric;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as both a started service, driven by the ACTION_ constants through onStartCommand, and a
 * bound one whose clients call the public methods directly; both routes act on the same cache
 * field.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheStatusSource {
    /**
     * Start-command actions read by onStartCommand. ACTION_START and ACTION_SET_ITEM are accepted
     * but do nothing there, so ACTION_START only gets the service created and running.
     */
    public static final String ACTION_START = "com.quavalin.blckpnklyric.AudioCache.action.START";
    public static final String ACTION_SAVE = "com.quavalin.blckpnklyric.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD = "com.quavalin.blckpnklyric.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.quavalin.blckpnklyric.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.quavalin.blckpnklyric.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.quavalin.blckpnklyric.AudioCache.action.DOWNLOAD";
    /**
     * EXTRA_FILENAME names the cache file in SAVE and LOAD requests and in outgoing broadcasts.
     * EXTRA_ONLY_IF_CHANGED makes a SAVE skip when hasPendingChanges is false. EXTRA_STATUS and
     * EXTRA_FILE carry a status name and a URI, or an empty string, in outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.quavalin.blckpnklyric.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.quavalin.blckpnklyric.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_STATUS = "com.quavalin.blckpnklyric.extra.STATUS";
    public static final String EXTRA_FILE = "com.quavalin.blckpnklyric.extra.FILE";
    /**
     * Actions of the broadcasts this service sends on the local broadcast manager; all of them go
     * out with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_LOADED = "com.quavalin.blckpnklyric.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = "com.quavalin.blckpnklyric.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_DELETED = "com.quavalin.blckpnklyric.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ERROR = "com.quavalin.blckpnklyric.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.quavalin.blckpnklyric.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Private preferences file holding one boolean per temporary cache name, under keys of the
     * form notfound_ followed by the name.
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    private static final String EXTRA_ERROR_MESSAGE = "com.quavalin.blckpnklyric.extra.ERROR_MESSAGE";
    private static final String BROADCAST_DOWNLOADED = "com.quavalin.blckpnklyric.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.quavalin.blckpnklyric.AudioCache.broadcast.DOWNLOADING";
    /**
     * Set in onCreate. All receiver registration and every broadcast this class sends go through
     * it, so nothing here may broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Static registry from cache file name to map, created lazily by registerCache. Being static,
     * it is shared by every instance, and onDestroy does not clear it, so maps stay registered
     * after this service goes away.
     */
    private static Map<String, AudioCacheMap> sharedCaches;
    /**
     * Name handed to AudioCacheSaver and not yet answered, or empty. startSave won't start a
     * second save of this same name, and the saver receiver acts only on replies whose name
     * matches, then clears it.
     */
    private String savingFileName;
    /**
     * Name handed to AudioCacheLoader by startLoad and not yet answered, or empty. Replies for
     * other names are ignored; merge loads from startLoadIfNotFound don't set it.
     */
    private String loadingFileName;
    /**
     * Name the map in cache belongs to; empty until switchCache first sets it. Downloads are
     * tagged with it, and downloader broadcasts carrying it are treated as belonging to the
     * current map.
     */
    private String currentFileName = "";
    /**
     * Name of a load to start once the current save is answered: each saver reply (SAVED,
     * CANCELLED or ERROR) for savingFileName starts it and clears it. startLoad and a matching
     * LOADED also clear it.
     */
    private String pendingLoadFileName = "";
    /**
     * Millisecond stamps compared by hasPendingChanges. lastChangeTime is set by statusListener
     * and by each completed load; lastSaveTime only by a SAVED reply for savingFileName.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URIs whose download was started by startDownload or reported as DOWNLOADING. An empty set is
     * kept as null: each removal sets it back to null when it empties, so readers check for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads that hold the foreground. startDownload adds one per request not already tracked;
     * end paths subtract one and clamp at zero, and reaching zero saves the map if it changed and
     * leaves the foreground. Example: two requests give 2, the first DOWNLOADED gives 1 and keeps
     * the notification, the second gives 0 and removes it.
     */
    private int activeDownloadCount;
    /**
     * Fetched in onCreate and used to update the download progress notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so every progress update mutates and
     * rebuilds the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional extra listener; when non-null, statusListener forwards each status change to it
     * after broadcasting.
     */
    private CacheStatusSource.StatusListener statusCallback;
    /**
     * Given to every map this service owns, so deletions a map makes itself come out as the same
     * DELETED broadcast, or the same localized error naming the path, that deleteCachedFile sends.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map for currentFileName. Built here with only deleteListener, it may be replaced in
     * onCreate, by switchCache and by a merge load, and is set to null in onDestroy; the accessors
     * below fall back to defaults while it is null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Returning true asks the system to call onRebind, rather than onBind again, when a client
     * binds after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles AudioCacheLoader replies. LOADED either merges a temporary file into the current map
     * (MERGE_AND_DELETE set) or finishes a normal load of the current file; FILE_NOT_FOUND,
     * CANCELLED and ERROR end the normal load that loadingFileName tracks.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavalin.blckpnklyric.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.quavalin.blckpnklyric.extra.FILENAME");
                // Replies without a name are dropped.
                if (cacheName != null && cacheName.length() > 0) {
                    // startLoadIfNotFound sets this flag on its loader request; a reply carrying
                    // it is handled as a merge load.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.quavalin.blckpnklyric.extra.MERGE_AND_DELETE", false);
                    boolean loaded = false;
                    if (mergeAndDelete) {
                        // A temporary name equal to the current file is not merged, since the
                        // steps below would delete that file's own storage and flag it not found.
                        if (!cacheName.equals(currentFileName)) {
                            // The loaded map is read from the registry under the temporary name;
                            // if none is registered, the reply changes nothing and nothing is
                            // broadcast.
                            AudioCacheMap cache = AudioCacheService.getCache(cacheName);
                            if (cache != null) {
                                // The loaded map takes over the service's listeners because it is
                                // about to become the current map.
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // Entries of the current map are merged into the loaded one, not
                                // the reverse; the loaded map then replaces it and is registered
                                // under currentFileName, so the temporary content ends up saved
                                // under the current file.
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                AudioCacheService.registerCache(currentFileName, cache);
                                loaded = true;
                                // getFileStreamPath resolves the temporary name inside the app's
                                // private files directory; the file is deleted through
                                // FileDeleteTask and the outcome is not used.
                                File tempFile = getFileStreamPath(cacheName);
                                final String path = tempFile.getAbsolutePath();
                                if (tempFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result is ignored
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flagging the name stops startLoadIfNotFound from requesting this
                                // merge again, and dropping the registry entry leaves the merged
                                // map reachable only under currentFileName.
                                markNotFound(AudioCacheService.this, cacheName);
                                if (sharedCaches != null) {
                                    sharedCaches.remove(cacheName);
                                }
                            }
                        }
                        if (loaded) {
                            // Stamping lastChangeTime makes hasPendingChanges true, so the merged
                            // result is written on the next saveCurrentCache.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheName);
                        }
                    } else if (cacheName.equals(currentFileName)){
                        switchCache(cacheName, true);
                        // A queued load of this name is now satisfied, so it is dropped rather
                        // than run again after the next save.
                        if (cacheName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheName);
                        // Clearing it lets a later startLoad of the same name go ahead.
                        loadingFileName = "";
                    } else if (cacheName.equals(loadingFileName)) {
                        // A file no longer current was loaded into the registry; its load ends.
                        loadingFileName = "";
                    }
                }
            } else if ("com.quavalin.blckpnklyric.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.quavalin.blckpnklyric.extra.FILENAME");
                // A late CANCELLED for a name other than the load in flight is ignored.
                if (cacheName != null && cacheName.equals(loadingFileName)) {
                    broadcastCancelled(cacheName);
                    loadingFileName = "";
                }
            } else if ("com.quavalin.blckpnklyric.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheName = intent.getStringExtra("com.quavalin.blckpnklyric.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.quavalin.blckpnklyric.extra.MERGE_AND_DELETE", false);
                // A missing temporary file is flagged so startLoadIfNotFound won't ask for it
                // again; merge loads broadcast no error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, cacheName);
                } else if (cacheName != null && cacheName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.quavalin.blckpnklyric.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.quavalin.blckpnklyric.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.quavalin.blckpnklyric.extra.MERGE_AND_DELETE", false);
                // Merge-load errors are silent and leave the name unflagged, so a later
                // startLoadIfNotFound call tries it again.
                if (!mergeAndDelete && cacheName != null && cacheName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Handles AudioCacheSaver replies for savingFileName. Every outcome clears savingFileName and
     * then starts any pending load; only SAVED stamps lastSaveTime, so after CANCELLED or ERROR
     * the changes still count as pending and the next saveCurrentCache writes them.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavalin.blckpnklyric.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheName = intent.getStringExtra("com.quavalin.blckpnklyric.extra.FILENAME");
                // A reply for another name is ignored; that happens when a newer startSave
                // replaced savingFileName before the older save answered.
                if (cacheName != null && cacheName.equals(savingFileName)) {
                    // Stamps the confirmed save. hasPendingChanges compares this with
                    // lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();
                    // Relays the success to the app's listeners as this service's own SAVED
                    // action, naming the file.
                    Intent result = new Intent();
                    result.setAction("com.quavalin.blckpnklyric.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_FILENAME, cacheName);
                    broadcastManager.sendBroadcast(result);
                    // Cleared first so a save of the same name can start again.
                    savingFileName = "";
                    // A load waiting on this save is started only now, once the saver has
                    // answered.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.quavalin.blckpnklyric.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.quavalin.blckpnklyric.extra.FILENAME");
                if (cacheName != null && cacheName.equals(savingFileName)) {
                    // Listeners get this service's CANCELLED for the file, and lastSaveTime stays
                    // as it was.
                    broadcastCancelled(cacheName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.quavalin.blckpnklyric.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.quavalin.blckpnklyric.extra.FILENAME");
                if (cacheName != null && cacheName.equals(savingFileName)) {
                    // Generic error broadcast with an empty EXTRA_FILE.
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles AudioCacheUpdater replies, keyed by the URI in the KEY extra. SAVED relays
     * DOWNLOADED with the PATH extra and, when AUTOPLAY is set, fires AUTOPLAY_INTENT; all three
     * outcomes lower the download count only if the URI is still tracked.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavalin.blckpnklyric.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.quavalin.blckpnklyric.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.quavalin.blckpnklyric.extra.PATH");
                    //See if we need to restore autoplay
                    boolean restoreAudioToPlay = intent.getBooleanExtra("com.quavalin.blckpnklyric.extra.AUTOPLAY", false);
                    if (restoreAudioToPlay) {
                        // A cancelled PendingIntent is ignored and the rest of the reply is still
                        // handled.
                        PendingIntent onDone = intent.getParcelableExtra("com.quavalin.blckpnklyric.extra.AUTOPLAY_INTENT");
                        if (onDone != null) {
                            try {
                                onDone.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A tracked URI is removed and uncounted; an untracked one was already
                    // uncounted, for instance when the downloader receiver handled its DOWNLOADED
                    // first, so it is only relayed.
                    if (isDownloading(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);
                        // Reaching zero saves the current map if it changed and removes the
                        // foreground notification.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, toPath);
                    }
                }
            } else if ("com.quavalin.blckpnklyric.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled or failed updates only settle the count; nothing is relayed to
                // listeners.
                String uri = intent.getStringExtra("com.quavalin.blckpnklyric.extra.KEY");
                if (uri != null && uri.length() > 0 && isDownloading(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.quavalin.blckpnklyric.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.quavalin.blckpnklyric.extra.KEY");
                if (uri != null && uri.length() > 0 && isDownloading(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles FileDownloader broadcasts. A broadcast counts as the current map's when its cache
     * name is still current or, failing that, when the current map has the URI. DOWNLOADED for a
     * file no longer current is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.quavalin.blckpnklyric.extra.AUDIO_CACHE_FILENAME");
            // Example: a request tagged "a" arrives after a switch to "b"; isForCurrentCache is
            // false, and the broadcast is applied only if b's map also holds the URI.
            boolean isForCurrentCache = cacheName != null && cacheName.equals(currentFileName);
            if ("com.quavalin.blckpnklyric.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavalin.blckpnklyric.extra.FROM_URI");
                // Marks the item, tracks the URI so its end broadcasts settle the count, then
                // relays the event with FROM_URI and TO_PATH.
                if (fromUri != null && fromUri.length() > 0 && (isForCurrentCache || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.quavalin.blckpnklyric.extra.TO_PATH");

                    cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    trackDownload(fromUri);
                    Intent result = new Intent();
                    result.setAction(BROADCAST_DOWNLOADING);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", fromUri);
                    result.putExtra("com.quavalin.blckpnklyric.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(result);
                }
            }
            // DOWNLOADED updates the current map when it owns the request and separately forwards
            // non-current requests to the updater; both can happen for one broadcast.
            if ("com.quavalin.blckpnklyric.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavalin.blckpnklyric.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.quavalin.blckpnklyric.extra.TO_PATH");
                        // deleteCachedFile clears this same flag after removing the file.
                        cache.setItemFlag(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        //See if we need to restore autoplay
                        boolean restoreAudioToPlay = intent.getBooleanExtra("com.quavalin.blckpnklyric.extra.AUTOPLAY", false);
                        if (restoreAudioToPlay) {
                            PendingIntent onDone = intent.getParcelableExtra("com.quavalin.blckpnklyric.extra.AUTOPLAY_INTENT");
                            if (onDone != null) {
                                try {
                                    onDone.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI leaves pendingDownloads, because isDownloading
                        // answers false afterwards and the count would not go down.
                        boolean busy = isForCurrentCache || isDownloading(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (busy) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A request tagged with a file that is no longer current goes to
                    // AudioCacheUpdater as a foreground service, with all the downloader's extras
                    // copied (AUTOPLAY and its PendingIntent among them) and the cache name, KEY
                    // and PATH set explicitly; all four must be non-empty.
                    // AudioCacheUpdaterReceiver handles the updater's broadcasts.
                    if (!isForCurrentCache) {
                        String toPath = intent.getStringExtra("com.quavalin.blckpnklyric.extra.TO_PATH");
                        if (cacheName != null && !cacheName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.quavalin.blckpnklyric.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.quavalin.blckpnklyric.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updaterIntent.putExtra("com.quavalin.blckpnklyric.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.quavalin.blckpnklyric.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.quavalin.blckpnklyric.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS only changes the notification; map and counts are untouched. The name
                // shown is the text after the last slash or, failing that, the last backslash:
                // "/data/files/audio/song.tmp" shows "song.tmp", and a path with neither separator
                // is shown whole.
                String fromUri = intent.getStringExtra("com.quavalin.blckpnklyric.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrentCache || cache.hasItem(fromUri))) {
                    // Missing extras default to 0. Both values are cast to int for setProgress;
                    // example: totalBytes 4000000 and bytesSoFar 1000000 draw the bar a quarter
                    // full.
                    long bytesSoFar = intent.getLongExtra("com.quavalin.blckpnklyric.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.quavalin.blckpnklyric.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.quavalin.blckpnklyric.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filename = toPath.substring(index + 1);
                        } else {
                            filename = toPath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)bytesSoFar, false)
                            .build();
                    // Same id as startForeground in startDownload, so this updates the foreground
                    // notification in place instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.quavalin.blckpnklyric.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavalin.blckpnklyric.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrentCache || cache.hasItem(fromUri))) {
                    // CANCELLED and ERROR set the item's status even for untracked URIs but lower
                    // the count only when the request is current or tracked.
                    cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isForCurrentCache || isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.quavalin.blckpnklyric.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavalin.blckpnklyric.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrentCache || cache.hasItem(fromUri))) {
                    cache.setItemStatus(fromUri, CacheItem.Status.ERROR);
                    // A downloader message is relayed as is, without EXTRA_FILE; without one, the
                    // generic error with an empty EXTRA_FILE goes out.
                    String message = intent.getStringExtra("com.quavalin.blckpnklyric.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_ERROR);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_ERROR_MESSAGE, message);
                        broadcastManager.sendBroadcast(result);
                    } else {
                        broadcastError();
                    }
                    if (isForCurrentCache || isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public AudioCacheService() {
    }
    /**
     * Creates the notification channel, makes sure a map exists and carries statusListener, and
     * registers each receiver; the null checks keep a receiver from being registered twice on one
     * instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O, notifications need a channel; "audio_cache" is the id
        // getNotificationBuilder uses. Low importance, hidden on the lock screen, with no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null or EMPTY map is replaced by a fresh one before the listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavalin.blckpnklyric.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quavalin.blckpnklyric.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quavalin.blckpnklyric.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quavalin.blckpnklyric.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quavalin.blckpnklyric.FileDownloader.broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, broadcasts sent with that category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavalin.blckpnklyric.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quavalin.blckpnklyric.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quavalin.blckpnklyric.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight; onDestroy resets it the same way.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavalin.blckpnklyric.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quavalin.blckpnklyric.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quavalin.blckpnklyric.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quavalin.blckpnklyric.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavalin.blckpnklyric.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quavalin.blckpnklyric.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quavalin.blckpnklyric.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do here
        } else if (action.equals(ACTION_SAVE)) {
            // With no name the current file is saved; if there is none either, cacheName stays
            // null or empty and startSave does nothing.
            String cacheName = intent.getStringExtra(EXTRA_FILENAME);
            if (cacheName == null || cacheName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    cacheName = currentFileName;
                }
            }
            // onlyIfChanged skips the save when nothing changed since the last SAVED; without it
            // saveCache writes even an unchanged map.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (onlyIfChanged && !hasPendingChanges()) {
                //Skip it
            } else {
                saveCache(cacheName);
            }
        } else if (action.equals(ACTION_LOAD)) {
            // Same fallback for loads; a name already loading is refused by startLoad.
            String cacheName = intent.getStringExtra(EXTRA_FILENAME);
            if (cacheName == null || cacheName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    cacheName = currentFileName;
                }
            }
            startLoad(cacheName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do here
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // FROM_URI, OVERWRITE, AUTOPLAY and its PendingIntent pass straight to startDownload;
            // its boolean result is not reported back.
            String fromUri = intent.getStringExtra("com.quavalin.blckpnklyric.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quavalin.blckpnklyric.extra.OVERWRITE", false);
            boolean restoreAudioToPlay = intent.getBooleanExtra("com.quavalin.blckpnklyric.extra.AUTOPLAY", false);
            PendingIntent onDone = intent.getParcelableExtra("com.quavalin.blckpnklyric.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, restoreAudioToPlay, onDone);
        } else if (action.equals(ACTION_DELETE)) {
            // The deletion outcome arrives later as a DELETED or error broadcast.
            String fromUri = intent.getStringExtra("com.quavalin.blckpnklyric.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: after the process is killed, the service is not recreated just to be
        // started again without an intent.
        return START_NOT_STICKY;
    }

    /**
     * Writes the current map only when hasPendingChanges; called when the download count reaches
     * zero and from onDestroy.
     */
    private void saveCurrentCache() {
        if (hasPendingChanges()) {
            startSave(currentFileName, cache);
        }
    }
    /**
     * Unconditional save of the current map under the given name, used for SAVE requests and by
     * switchToFile before leaving a file.
     */
    private void saveCache(String cacheName) {
        startSave(cacheName, cache);
    }
    private void startSave(String cacheName, AudioCacheMap cache) {
        // Refused for an empty name, a null map or a save of the same name still in flight. A
        // different name replaces savingFileName, so the older save's reply is then ignored by the
        // saver receiver.
        if (cacheName != null && cacheName.length() > 0 && cache != null && !cacheName.equals(savingFileName)) {
            Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The saver intent carries only the name; the map is put into the static registry
            // under that name before the saver is started.
            AudioCacheService.registerCache(cacheName, cache);
            saver.putExtra("com.quavalin.blckpnklyric.extra.FILENAME", cacheName);
            savingFileName = cacheName;
            // ContextCompat uses startForegroundService from Android O and startService below it.
            ContextCompat.startForegroundService(AudioCacheService.this, saver);
        }
    }
    final void startLoad(String filename) {
        // Refused for an empty name or one already loading. The loader is started with plain
        // startService, and AudioCacheLoaderReceiver handles its reply.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loader.putExtra("com.quavalin.blckpnklyric.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loader);
            // Starting the load satisfies a queued load of the same name.
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Puts the map or, for a null map, removes the entry; an empty or null name does nothing.
     * Example: registerCache("a", m) then registerCache("a", null) leaves no entry for "a".
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (sharedCaches == null) {
                sharedCaches = new ConcurrentHashMap<>();
            }
            if (sharedCaches != null) {
                if (cache != null) {
                    sharedCaches.put(filename, cache);
                } else {
                    sharedCaches.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && sharedCaches != null) {
            return sharedCaches.get(filename);
        }
        return null;
    }

    /**
     * Starts a merge load of a temporary cache file unless the name is flagged not found or is
     * already the current file. A null filename throws.
     */
    public final void startLoadIfNotFound(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            // Reads the flag markNotFound writes; example: "temp1" reads key "notfound_temp1",
            // false when absent.
            SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound) {
                if (!filename.equals(currentFileName)) {
                    // A merge load doesn't set loadingFileName; its LOADED reply is recognized by
                    // the MERGE_AND_DELETE extra instead, so repeated calls can each start one.
                    Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    loader.putExtra("com.quavalin.blckpnklyric.extra.FILENAME", filename);
                    loader.putExtra("com.quavalin.blckpnklyric.extra.MERGE_AND_DELETE", true);
                    startService(loader);
                }
            }
        }
    }

    /**
     * Makes the registered map for cacheName current. If none is registered, an empty map with
     * both listeners takes its place in the registry and a load is started to fill it; otherwise
     * the registered map gets the listeners and, when canMerge is set, absorbs the entries of the
     * map being left. currentFileName is set in both cases.
     */
    private void switchCache(String cacheName, boolean canMerge) {
        AudioCacheMap cache = AudioCacheService.getCache(cacheName);
        if (cache == null) {
            this.cache = new AudioCacheMap(deleteListener);
            this.cache.statusListener = statusListener;
            AudioCacheService.registerCache(cacheName, this.cache);
            startLoad(cacheName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // The same-map check keeps a map from being merged into itself.
            if (canMerge && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        currentFileName = cacheName;
    }
    /**
     * The current name is a no-op; with no current name, entries gathered so far are merged into
     * the new file's map. Otherwise the old map is registered and saved under its name and the
     * switch goes ahead without merging, so the new file doesn't pick up the old file's entries. A
     * null name throws.
     */
    public final void switchToFile(String cacheName) {
        if (cacheName.length() > 0) {
            if (cache != null) {
                if (cacheName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(cacheName, true);
                    return;
                }
                AudioCacheService.registerCache(currentFileName, cache);
                // Saved whether or not anything changed.
                saveCache(currentFileName);
            }
            switchCache(cacheName, false);
        }
    }

    private boolean hasPendingChanges() {
        // True when a status change or a load stamped lastChangeTime after the last confirmed save
        // stamped lastSaveTime. Both start at 0, so a new instance reports no pending changes
        // until the first status change or load.
        return lastChangeTime > lastSaveTime;
    }

    private void trackDownload(String uri) {
        // Creates the set on first use, since an empty set is kept as null.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }
    final boolean isDownloading(String uri) {
        // Null-safe for both the set and the URI.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }
    public final boolean download(String uri) {
        // Plain download: no overwrite, no autoplay, no completion intent.
        return startDownload(uri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built against the "audio_cache" channel as an ongoing, alert-once notification without a
        // timestamp; callers set content text and progress before each build.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * A URI that is already tracked returns true without being counted again. Otherwise the count
     * goes up and the service enters the foreground before any other check; an answer that starts
     * no download takes both back. Returns false when
     * there is no map, the URI is empty or CacheFlags is off.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean restoreAudioToPlay, PendingIntent onDone) {
        // Example: two calls for the same URI before it ends leave activeDownloadCount at 1.
        if (isDownloading(uri)) {
            return true;
        }
        // Clears any file name left from an earlier PROGRESS update.
        Notification notification = getNotificationBuilder().setContentText("").build();

        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                // Without overwrite, an item whose recorded file still exists on disk is reported
                // READY and ALREADY_IN_CACHE and nothing is downloaded. If the map has the item
                // but the file is gone, the code falls through to a fresh download.
                if (!overwrite) {
                    if (cache.hasFile(uri)) {
                        String path = cache.getItemPath(uri);
                        File file = new File(path);
                        if (file.exists()) {
                            // The file is already present
                            cache.setItemStatus(uri, CacheItem.Status.READY);
                            Intent result = new Intent();
                            result.setAction(BROADCAST_ALREADY_IN_CACHE);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", uri);
                            result.putExtra("com.quavalin.blckpnklyric.extra.TO_PATH", path);
                            broadcastManager.sendBroadcast(result);
                            endUncountedDownload();
                            return true;
                        }
                    }
                }
                // When CacheFlags.isEnabled() returns false, no download starts and the call ends
                // in endUncountedDownload with false.
                if (CacheFlags.isEnabled()) {
                    cache.setItemStatus(uri, CacheItem.Status.QUEUED);
                    // The mkdirs result is not checked; it is also false when the directory
                    // already exists.
                    File dir = new File(cache.getDirectory());
                    dir.mkdirs();
                    // The new temp path is recorded as the item's path before FileDownloader
                    // starts, so the path sent and the path in the map agree.
                    String path = cache.createTempPath(uri);
                    cache.setItemPath(uri, path);
                    Intent fd = new Intent(AudioCacheService.this, FileDownloader.class);
                    fd.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", uri);
                    fd.putExtra("com.quavalin.blckpnklyric.extra.TO_PATH", cache.getItemPath(uri));
                    fd.putExtra("com.quavalin.blckpnklyric.extra.ACCEPT_HEADER", "audio/*");
                    fd.putExtra("com.quavalin.blckpnklyric.extra.AUTOPLAY", restoreAudioToPlay);
                    // Tags the request with the file current now; FileDownloaderReceiver compares
                    // this tag with currentFileName when the broadcasts come back.
                    fd.putExtra("com.quavalin.blckpnklyric.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    fd.putExtra("com.quavalin.blckpnklyric.extra.TIMESTAMP", System.currentTimeMillis());
                    if (onDone != null) {
                        fd.putExtra("com.quavalin.blckpnklyric.extra.AUTOPLAY_INTENT", onDone);
                    }
                    // The overwrite argument only decides whether the existing-file check above
                    // runs; the downloader is sent OVERWRITE false either way.
                    fd.putExtra("com.quavalin.blckpnklyric.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    fd.putStringArrayListExtra("com.quavalin.blckpnklyric.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    AudioCacheService.this.startService(fd);
                    // Tracked after the downloader is started; the count stays raised until an end
                    // broadcast for this URI lowers it.
                    trackDownload(uri);
                    return true;
                }
            }
        }
        endUncountedDownload();
        return false;
    }

    /** Takes back the count and the foreground of a request that starts no download. */
    private void endUncountedDownload() {
        // Example: a count of 1 becomes 0 and the foreground ends; 3 becomes 2 and the
        // notification stays.
        if (--activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            stopForeground(true);
        }
    }
    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL sent to FileDownloader; status and count are
     * settled by FileDownloaderReceiver on a CANCELLED broadcast, not here.
     */
    public final void cancelDownload(String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.Status status = cache.getStatus(uri);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent cancel = new Intent("com.quavalin.blckpnklyric.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancel.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", uri);
                    cancel.putExtra("com.quavalin.blckpnklyric.extra.TIMESTAMP", System.currentTimeMillis());
                    cancel.putExtra("com.quavalin.blckpnklyric.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(cancel);
                }
            }
        }
    }

    /**
     * Returns true once the map records a file for the URI, even if the path is empty or the
     * deletion later fails; the real outcome is the DELETED or error broadcast. Returns false with
     * no map, an empty URI, CacheFlags off or no recorded file.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0 && CacheFlags.isEnabled() && cache.hasFile(uri)) {
                final String path = cache.getItemPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                // On success the item is flagged as not downloaded and set READY
                                // before DELETED goes out.
                                if (success) {
                                    cache.setItemFlag(uri, false);
                                    cache.setItemStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // A file already gone counts as deleted: flag cleared and status READY,
                        // but no DELETED broadcast.
                        cache.setItemFlag(uri, false);
                        cache.setItemStatus(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The accessors below delegate to the current map; while it is null, as after onDestroy,
     * getters return CacheItem.empty(), false or "" and setters do nothing.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }
    public final boolean hasItem(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        }
        return false;
    }
    public final boolean hasFile(String uri) {
        if (cache != null) {
            return cache.hasFile(uri);
        }
        return false;
    }
    public final void setItemFlag(String uri, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(uri, flag);
        }
    }
    public final void setItemProgress(String uri, int progress) {
        if (cache != null) {
            cache.setItemProgress(uri, progress);
        }
    }
    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(uri, status);
        }
    }
    public final String getItemPath(String uri) {
        if (cache != null) {
            return cache.getItemPath(uri);
        }
        return "";
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no reply reaches this instance while it is torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save starts after the saver receiver is gone, so this instance does not handle
        // its reply.
        saveCurrentCache();
        // The map stays in the static registry, so its listeners are detached to stop it calling
        // back into the destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }
    final void broadcastDownloaded(String fromUri, String path) {
        // Every broadcast helper sends with CATEGORY_DEFAULT on the local manager, so only
        // receivers in this process see it.
        Intent result = new Intent();
        result.setAction(BROADCAST_DOWNLOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", fromUri);
        result.putExtra("com.quavalin.blckpnklyric.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(result);
    }
    final void broadcastLoaded(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }
    final void broadcastCancelled(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_CANCELLED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }
    final void broadcastDeleted(String fromUri, String path) {
        Intent result = new Intent();
        result.setAction(BROADCAST_DELETED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", fromUri);
        result.putExtra("com.quavalin.blckpnklyric.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(result);
    }
    final void broadcastError() {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Generic error: EXTRA_FILE is empty and there is no message.
        result.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(result);
    }
    /**
     * Callers pass the URI as filename; it goes out as EXTRA_FILE next to the message.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_ERROR_MESSAGE, message);
        result.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Sets notfound_ plus the name to true with apply, which writes in the background; nothing in
     * this class sets it back to false.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }
    /**
     * Declared after the cache field, so it is still null when that field's initializer runs;
     * onCreate and every cache switch attach it later. Each status change stamps lastChangeTime,
     * which keeps hasPendingChanges true until the saver reports SAVED.
     */
    private CacheStatusSource.StatusListener statusListener = new CacheStatusSource.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            //Broadcast status change
            Intent result = new Intent();
            result.setAction("com.quavalin.blckpnklyric.AudioCache.broadcast.STATUS_CHANGE");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, and EXTRA_FILE here holds the URI.
            result.putExtra(EXTRA_STATUS, status.name());
            result.putExtra(EXTRA_FILE, uri);
            broadcastManager.sendBroadcast(result);
            if (statusCallback != null) {
                statusCallback.onStatusChanged(uri, status);
            }
        }
    };

}
