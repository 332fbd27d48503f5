/*
 * One lock, the map itself, guards the items. Methods that notify listeners or start a file
 * deletion copy what they need under that lock and act after releasing it. FILE_LOCK is a separate
 * static lock that serialises the cache files, and no method here holds it together with a map's
 * lock.
 */
package com.quavalin.blckpnklyric;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache items keyed by URI. Used from the main thread, the saver and updater workers and the
 * screens' tasks, so every access to the items holds the map's lock; listeners are called outside
 * it. A cache file holds one line per item: uri, path, cached, status and progress, tab-separated.
 */
public class AudioCacheMap {
    /**
     * Told about each deletion that setItemPath starts, with the old path and whether the file was
     * removed.
     */
    public interface DeleteListener {
        void onDelete(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /** Held for every read or write of a cache file. */
    static final Object FILE_LOCK = new Object();

    /**
     * Guarded by this: every access is inside a synchronized method or block.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Volatile because they are read outside the lock, from whichever thread makes the change.
     */
    volatile DeleteListener deleteListener;
    volatile CacheStatusSource.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold the lock. An unknown URI gets a default item, so any setter also makes
     * hasItem true for it.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** True when the item is marked cached and a path is recorded; the disk is not checked. */
    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached && item.fileName.length() > 0;
    }

    public synchronized String getItemPath(String uri) {
        CacheItem item = items.get(uri);
        // An absent URI reads as an empty path, and getStatus gives NONE for it, so callers need
        // no null checks.
        return item == null ? "" : item.fileName;
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.Status.NONE : item.status;
    }

    /** A copy, so callers can compare it with later changes. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : new CacheItem(item);
    }

    /** Every call is reported to statusListener, changed or not, so the change gets saved. */
    public void setItemStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            entry(uri).status = status;
        }
        // The listener is read once into a local, so the check and the call use the same listener.
        // The call happens outside the lock, so a listener that blocks or takes other locks
        // doesn't hold up the map.
        CacheStatusSource.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setItemFlag(String uri, boolean flag) {
        entry(uri).cached = flag;
    }

    public synchronized void setItemProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /**
     * A new path clears the cached flag; the file it replaces is deleted and the outcome goes to
     * deleteListener.
     */
    public void setItemPath(final String uri, String path) {
        final String oldPath;
        synchronized (this) {
            CacheItem item = entry(uri);
            oldPath = item.fileName;
            // An unchanged path returns early, leaving the cached flag as it was.
            if (oldPath.equals(path)) {
                return;
            }
            item.fileName = path;
            item.cached = false;
        }
        // A FileDeleteTask deletes the old file only when there was an old path and its file still
        // exists. Example: replacing /a.mp3 with /b.mp3 records /b.mp3 as not cached, deletes
        // /a.mp3, then calls onDelete(uri, /a.mp3, success).
        if (oldPath.length() > 0 && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDelete(uri, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * Copies the items of other into this map. An item of other wins, but one that records no
     * file only brings its status, so a placeholder does not erase a download record.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Copies are taken under other's lock, which is released before this map's lock is taken,
        // so two maps merging into each other at once never wait on each other.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), new CacheItem(e.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // Example: this map has /x.mp3 marked DOWNLOADED, and other has the same URI with
                // an empty path and status NONE; the item keeps /x.mp3 and its cached flag, and
                // only its status becomes NONE.
                if (mine == null || e.getValue().fileName.length() > 0) {
                    items.put(e.getKey(), e.getValue());
                } else {
                    mine.status = e.getValue().status;
                }
            }
        }
    }

    /** The map has no Context; the app process points java.io.tmpdir at its cache directory. */
    public String getDirectory() {
        // The directory is only named here, not created.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /** A path in getDirectory() that no file has yet, keeping the URI's extension. */
    public String createTempPath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String suffix = extension.length() > 0 ? "." + extension : "";
        long n = System.currentTimeMillis();
        File file;
        do {
            // Names take the form hex(uri.hashCode()) + "_" + a counter + the suffix. The counter
            // starts at the current milliseconds and rises until no file has that name; e.g. a URI
            // ending in song.mp3 gets the suffix .mp3.
            file = new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + n++ + suffix);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /** Writes the map to the app's private file name. */
    void writeFile(Context context, String name) throws IOException {
        StringBuilder text = new StringBuilder();
        // The text is built under the map's lock and written under FILE_LOCK only, so the map
        // stays usable during the disk write.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                text.append(e.getKey()).append('\t').append(item.fileName).append('\t').append(item.cached)
                        .append('\t').append(item.status.name()).append('\t').append(item.progress).append('\n');
            }
        }
        synchronized (FILE_LOCK) {
            // MODE_PRIVATE replaces any earlier contents of the file.
            OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(text.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    /** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
    static AudioCacheMap readFile(Context context, String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        synchronized (FILE_LOCK) {
            BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(name), "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    // A limit of -1 keeps trailing empty fields, so a line with an empty path
                    // still splits into five fields, e.g. u, empty, false, NONE, 0.
                    String[] fields = line.split("\t", -1);
                    CacheItem item = new CacheItem();
                    item.fileName = fields[1];
                    item.cached = Boolean.parseBoolean(fields[2]);
                    item.status = CacheItem.Status.valueOf(fields[3]);
                    item.progress = Integer.parseInt(fields[4]);
                    // When a URI appears on more than one line, its last line wins.
                    map.items.put(fields[0], item);
                }
            } catch (RuntimeException e) {
                throw new IOException("Unreadable cache file " + name, e);
            } finally {
                in.close();
            }
        }
        return map;
    }
}
