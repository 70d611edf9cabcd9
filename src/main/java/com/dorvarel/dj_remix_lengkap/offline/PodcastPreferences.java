/*
 * Reads the player type from the app's private SharedPreferences file, where it is kept as the
 * PlayerType constant's name.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Playback settings shared by the screens and the service.
 */
public class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.dorvarel.dj_remix_lengkap.offline.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * STREAM when nothing is stored or the stored name is no longer a PlayerType, so an old value
     * cannot stop a screen from starting.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaulting to STREAM's name makes an unset key match STREAM in the loop below.
        String name = preferences.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // Matching names in a loop, unlike PlayerType.valueOf, cannot throw on an unknown name;
        // that name simply falls through to STREAM.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
