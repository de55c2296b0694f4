package com.dramelix.rebotaremix;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per track uri. Every method that reads or writes an entry locks
 * the map, so worker threads, the saver among them, may use it with the main thread.
 */
public class AudioCacheMap implements Serializable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final HashMap<String, CacheItem> items = new HashMap<>();

    transient AudioCache.StatusListener statusListener;
    transient DeleteListener deleteListener;

    /**
     * Told when merge has deleted the file of an entry it replaced.
     */
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean successful);
    }

    public AudioCacheMap(DeleteListener l) {
        deleteListener = l;
    }

    /**
     * Takes every entry of other, replacing this map's entry for the same uri. A replaced entry's
     * file is deleted when it exists at another path.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;

        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }

        synchronized (this) {
            for(Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                String uri = entry.getKey();
                CacheItem old = items.put(uri, entry.getValue());

                if(old!=null && old.fileName!=null && !old.fileName.equals(entry.getValue().fileName) && new File(old.fileName).exists()) {
                    String path = old.fileName;

                    new FileDeleter(successful -> {
                        if(deleteListener!=null) {
                            deleteListener.onDeleted(uri, path, successful);
                        }
                    }).execute(path);
                }
            }
        }
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);

        return item!=null ? item : CacheItem.empty();
    }

    /**
     * The status listener hears only real changes.
     */
    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = createItem(uri);

            if(item.state==status) {
                return;
            }
            item.state = status;
        }

        AudioCache.StatusListener listener = statusListener;
        if(listener!=null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public synchronized void setSaved(String uri, boolean saved) {
        createItem(uri).downloaded = saved;
    }

    public synchronized void setPath(String uri, String path) {
        createItem(uri).fileName = path;
    }

    public synchronized void setProgress(String uri, int progress) {
        createItem(uri).progress = progress;
    }

    /**
     * True when the item is downloaded and has a path; the file itself is not checked.
     */
    public synchronized boolean isInCache(String uri) {
        CacheItem item = items.get(uri);

        return item!=null && item.downloaded && item.fileName!=null && item.fileName.length()>0;
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);

        return item!=null ? item.fileName : null;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dramelix.rebotaremix/files/audio_cache").getPath();
    }

    /**
     * A path in getDirectory() named by the uri's hash, keeping the extension of its last segment.
     */
    public String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        String extension = "";

        if(name!=null && name.lastIndexOf('.')>=0) {
            extension = name.substring(name.lastIndexOf('.'));
        }

        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + extension).getPath();
    }

    private CacheItem createItem(String uri) {
        CacheItem item = items.get(uri);

        if(item==null) {
            item = new CacheItem();
            items.put(uri, item);
        }

        return item;
    }

    /**
     * Serialization holds the lock too, so a save never sees the map half changed.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
