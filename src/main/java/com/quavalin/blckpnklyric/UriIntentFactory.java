/*
 * Both methods return the very Uri they are given, never a new one, so a null input comes back as
 * null.
 */
package com.quavalin.blckpnklyric;

import android.net.Uri;

/**
 * Gives the Uri an outgoing link intent carries. The standard intents take the link as it is, so
 * the mode (the caller's tag for the kind of app: 5432 dialer, messages and store, 5418 mail and
 * map, 5383 video) changes nothing.
 */
final class UriIntentFactory {

    static Uri buildUri(Uri uri, int mode) {
        return uri;
    }

    static Uri resolveUri(Uri uri) {
        return uri;
    }
}
