/*
 * A mutable record of one item's download status, file and progress, with a copy constructor for
 * handing out snapshots.
 */
package com.quavalin.blckpnklyric;

/**
 * One entry of an audio cache map: the state of an item and the file it was downloaded to.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    /** Absolute path of the downloaded file, "" if none. */
    public String fileName = "";
    public boolean cached;
    public int progress;

    CacheItem() {
    }

    /**
     * Copies all four fields, so changes to the copy leave the source entry alone.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        fileName = other.fileName;
        cached = other.cached;
        progress = other.progress;
    }

    /** What a map answers for an unknown item. */
    public static CacheItem empty() {
        // A new object on each call, so editing it changes no later answer.
        return new CacheItem();
    }
}
