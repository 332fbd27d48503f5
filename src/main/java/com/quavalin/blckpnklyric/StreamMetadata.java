/*
 * Immutable snapshot of a stream server's listener counts, status, bitrate and current song. One
 * shared EMPTY instance stands for "no figures": RemoteMetadataTask and TrackInfoErrorRunnable
 * pass it to the track-info screen.
 */
package com.quavalin.blckpnklyric;

/**
 * Figures of a SHOUTcast v1 status page (/7.html). The screens compare against empty() by
 * reference: any other instance is shown as server figures.
 */
public final class StreamMetadata {

    /**
     * Shared by every caller of empty(), so identity checks against it work across the app.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String currentSong;

    /** Arguments in the order of the status page. */
    public StreamMetadata(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** Never null; "" when the server names no song. */
    public String getCurrentSong() {
        return currentSong;
    }
}
