/*
 * Hides whatever container it is given and loads nothing; reset has an empty body, so calls to
 * either have no further effect.
 */
package com.quavalin.blckpnklyric;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad network: none exists in this build, so the ad container stays empty and
 * hidden.
 */
final class AdHelper {

    static void loadAd(Activity activity, LinearLayout container) {
        container.setVisibility(View.GONE);
    }

    static void reset() {
    }
}
