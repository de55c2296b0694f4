package com.dramelix.rebotaremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered for FILENAME (AudioCacheService.getCache) into that private file and
 * tells SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Not the download notification's id, so ending this service leaves that one shown.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.dramelix.rebotaremix.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";

        if(map!=null) {
            try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
                out.writeObject(map);

                result = "SAVED";
            } catch (IOException e) {
            }
        }

        Intent intent = new Intent("com.dramelix.rebotaremix.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dramelix.rebotaremix.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
