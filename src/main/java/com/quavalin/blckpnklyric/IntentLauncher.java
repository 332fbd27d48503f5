/*
 * Static helpers that turn a web link, a send-to address or an app link into an activity start or
 * an intent.
 */
package com.quavalin.blckpnklyric;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the intents links lead to. ActivityNotFoundException reaches the caller.
 */
final class IntentLauncher {

    static void launchUrl(Context context, String url) {
        // NEW_TASK lets a context that is not an activity start the viewer.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * A chooser of the apps that can send to the link's address. The caller passes the link's
     * scheme as defaultMime, so the data alone picks the apps.
     */
    static Intent createIntent(Uri uri, String defaultMime) {
        return Intent.createChooser(new Intent(Intent.ACTION_SENDTO, uri), null);
    }

    /**
     * Opens an app link, andromo://Screen/page: the screen is an activity of this app, the page
     * (if any) goes to it as its navigation page. False when no such screen exists.
     */
    static boolean openUri(Context context, Uri uri) {
        // The host names a class under the app's package name. Example: a link with host Screen
        // and path /page looks up "<package name>.Screen" and passes "/page", leading slash
        // included.
        String screen = context.getPackageName() + "." + uri.getHost();
        if (!AppInfo.hasActivity(context, screen)) {
            return false;
        }
        context.startActivity(new Intent().setClassName(context, screen)
                .putExtra("com.quavalin.blckpnklyric.NAVIGATION_PAGE", uri.getPath()));
        return true;
    }
}
