/*
 * Background step of the track-info loader that always yields the shared empty metadata, whatever
 * urls it is given.
 */
package com.quavalin.blckpnklyric;

/**
 * Track info of a remote file. A plain file has no server figures, so the dialog shows the
 * item's own title and description.
 */
public class RemoteMetadataTask extends LoaderTask<String> {

    public RemoteMetadataTask(LoaderTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        return StreamMetadata.empty();
    }
}
