package com.dramelix.rebotaremix;

public interface LoadCallback {
    /**
     * Called on the main thread with the tags read; info is never null, absent tags are "".
     */
    void onTrackInfoLoaded(TrackInfo info);
}
