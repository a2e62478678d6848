package com.evretec.airplane.sounds;

import android.content.Context;

/**
 * The player preferences of the app.
 */
final class PodcastPreferences {
    private static final String PREFS_NAME = "com.evretec.airplane.sounds.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none or an unknown one is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
