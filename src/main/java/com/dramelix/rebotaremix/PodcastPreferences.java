/*
 * Gives the player type, which is STREAM for any context.
 */
package com.dramelix.rebotaremix;

import android.content.Context;

public class PodcastPreferences {
    static PlayerType getPlayerType(Context c) {
        return PlayerType.STREAM;
    }
}
