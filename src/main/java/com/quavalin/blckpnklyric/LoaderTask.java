/*
 * Subclasses supply doInBackground; onPostExecute only forwards its result to the listener fixed
 * at construction.
 */
package com.quavalin.blckpnklyric;

import android.os.AsyncTask;

/**
 * Looks up what the track-info dialog shows for one track. The listener gets the result once, on
 * the main thread, and is not called at all once the task is cancelled.
 */
public abstract class LoaderTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    public interface Listener {
        void onLoaded(StreamMetadata metadata);
    }

    /**
     * Must not be null, since onPostExecute calls it without a check.
     */
    private final Listener listener;

    protected LoaderTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onLoaded(metadata);
    }
}
