/*
 * Player kinds reported by PodcastPreferences; STREAM is the only one.
 */
package com.dramelix.rebotaremix;

public enum PlayerType {
    STREAM
}
