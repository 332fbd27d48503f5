/*
 * Opens the track-info display for one item with the shared empty metadata, so it shows the item's
 * own text without server figures.
 */
package com.quavalin.blckpnklyric;

/**
 * Shows the track info without metadata, after the track could not be opened.
 */
final class TrackInfoErrorRunnable implements Runnable {
    private final Audio563101 activity;
    private final AudioItem item;

    TrackInfoErrorRunnable(Audio563101 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.showTrackInfo(item, StreamMetadata.empty());
    }
}
