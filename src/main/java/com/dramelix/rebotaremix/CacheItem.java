package com.dramelix.rebotaremix;

import java.io.Serializable;

public class CacheItem implements Serializable {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /**
     * True while the file at fileName holds the whole download.
     */
    public boolean downloaded;
    /**
     * The absolute path of the cached file.
     */
    public String fileName;
    /**
     * The resume position in milliseconds.
     */
    public int progress;

    /**
     * The shared item returned where there is none, in state NONE.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
