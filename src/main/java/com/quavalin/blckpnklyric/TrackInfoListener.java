/*
 * Keeps the activity and the chosen item together so that, once the asynchronous lookup returns,
 * the metadata is shown against the row that asked for it.
 */
package com.quavalin.blckpnklyric;

/**
 * Hands a finished track-info lookup to the activity, which shows it.
 */
class TrackInfoListener implements LoaderTask.Listener {
    final Audio563101 activity;
    final AudioItem item;

    TrackInfoListener(Audio563101 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onLoaded(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }
}
