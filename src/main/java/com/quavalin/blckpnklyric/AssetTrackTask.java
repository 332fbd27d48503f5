/*
 * Does no reading: doInBackground closes the first descriptor and returns StreamMetadata.empty()
 * for the listener.
 */
package com.quavalin.blckpnklyric;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of a track shipped as an asset. An asset has no server figures, so the dialog shows
 * the item's own title and description. The task closes the descriptor it is given.
 */
public class AssetTrackTask extends LoaderTask<AssetFileDescriptor> {

    public AssetTrackTask(LoaderTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        try {
            // Expects at least one descriptor; a failed close is ignored because the result is
            // empty either way.
            descriptors[0].close();
        } catch (IOException ignored) {
        }
        return StreamMetadata.empty();
    }
}
