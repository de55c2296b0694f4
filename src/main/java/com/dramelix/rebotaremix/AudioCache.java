package com.dramelix.rebotaremix;

public interface AudioCache {
    /**
     * Told of every change of an item's status in an AudioCacheMap.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState status);
    }
}
