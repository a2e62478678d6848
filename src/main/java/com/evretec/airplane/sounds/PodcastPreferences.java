package com.evretec.airplane.sounds;

import android.content.Context;

/**
 * The player preferences of the app.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * How the player reaches its tracks: the soundboard has no setting for it and streams them.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
