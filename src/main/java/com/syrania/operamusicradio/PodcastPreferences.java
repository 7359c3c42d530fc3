package com.syrania.operamusicradio;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Returns the preferred player type (preference "player_type"), streaming by default.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
