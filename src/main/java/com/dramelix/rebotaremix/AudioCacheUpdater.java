package com.dramelix.rebotaremix;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Records a finished download (SET_DOWNLOADED) in the cache file it was requested for, which is
 * not the current one, and tells SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Neither the download notification's id nor the saver's.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Each start comes from startForegroundService, which asks for startForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The file's registered map is updated, else the file is read; a file not yet written starts
     * an empty map. The map is then written back to the file.
     */
    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.dramelix.rebotaremix.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.dramelix.rebotaremix.extra.KEY");
        String path = request.getStringExtra("com.dramelix.rebotaremix.extra.PATH");
        Intent intent;

        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);

            if(map==null) {
                try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
                    map = (AudioCacheMap) in.readObject();
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }

            map.setPath(key, path);
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

            try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
                out.writeObject(map);
            }

            intent = new Intent("com.dramelix.rebotaremix.AudioCacheUpdater.broadcast.SAVED");
            intent.putExtra("com.dramelix.rebotaremix.extra.PATH", path);
            intent.putExtra("com.dramelix.rebotaremix.extra.AUTOPLAY", request.getBooleanExtra("com.dramelix.rebotaremix.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = request.getParcelableExtra("com.dramelix.rebotaremix.extra.AUTOPLAY_INTENT");
            intent.putExtra("com.dramelix.rebotaremix.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            intent = new Intent("com.dramelix.rebotaremix.AudioCacheUpdater.broadcast.ERROR");
        }

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dramelix.rebotaremix.extra.KEY", key);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
