/*
 * Adds a bad-stream mark before handing the result to TrackInfoListener's own handling.
 */
package com.quavalin.blckpnklyric;

/**
 * Listener of a live stream's status fetch. A fetch that gives no data records the stream's uri
 * as the activity's lastBadStreamUri, so the status page is not fetched again for it.
 */
final class ItemLoadListener extends TrackInfoListener {
    ItemLoadListener(Audio563101 activity, AudioItem item) {
        super(activity, item);
    }

    @Override
    public void onLoaded(StreamMetadata metadata) {
        // An identity check: only null, or the very object StreamMetadata.empty() returns, counts
        // as no data.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            activity.lastBadStreamUri = item.uri;
        }
        super.onLoaded(metadata);
    }
}
