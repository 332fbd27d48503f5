/*
 * Stateless static helpers that sort a link by its scheme and turn it into a display string, a
 * dial Uri or a trimmed URL. They share nothing, so they can be called in any order.
 */
package com.quavalin.blckpnklyric;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Sorts and formats the links of the HTML screen.
 */
final class UrlUtils {

    /** Links to the app's own screens use the andromo scheme. */
    static boolean isInternalLink(Uri uri) {
        // The literal is the receiver of equals, so a relative Uri with a null scheme gives false
        // instead of throwing. The comparison is case-sensitive.
        return "andromo".equals(uri.getScheme());
    }

    static String toDisplayString(Uri uri) {
        return uri.toString();
    }

    /** A tel: Uri of the number without separators. */
    static Uri toDialUri(Uri uri) {
        // Only the scheme-specific part is kept, so whatever scheme the input had is replaced by
        // tel.
        return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
    }

    static boolean shouldOpenInWebView(Uri uri) {
        String scheme = uri.getScheme();
        // A null scheme matches none of the three and gives false, and so do mailto, tel and the
        // andromo scheme.
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    static String normalizeUrl(String url) {
        // trim drops only leading and trailing whitespace, and a null url throws
        // NullPointerException.
        return url.trim();
    }
}
