/*
 * Answers the audio screens' player-type question with a fixed value, without reading the context.
 */
package com.quavalin.blckpnklyric;

import android.content.Context;

/**
 * Player settings of the audio screens. The app offers no choice, so tracks are always streamed.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
