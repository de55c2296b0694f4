/*
 * Handles one request at a time on IntentService's worker thread. It deserializes the
 * AudioCacheMap saved under the request's file name and registers it, then broadcasts the outcome
 * locally. The broadcast carries the file name and the MERGE_AND_DELETE flag copied from the
 * request, so the receiver can act on the same file.
 */
package com.dramelix.rebotaremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache index saved in FILENAME and registers it with AudioCacheService.putCache before
 * telling LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.dramelix.rebotaremix.extra.FILENAME");
        String result;

        // The stream is closed on every path. FileNotFoundException is caught before IOException,
        // which it extends, so a missing file is told apart from an unreadable one. A stored
        // object that is not a map gives ERROR.
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
            AudioCacheService.putCache(filename, (AudioCacheMap) in.readObject());

            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            result = "ERROR";
        }

        // The result becomes the action suffix, such as "...AudioCacheLoader.broadcast.LOADED".
        Intent intent = new Intent("com.dramelix.rebotaremix.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dramelix.rebotaremix.extra.FILENAME", filename);
        intent.putExtra("com.dramelix.rebotaremix.extra.MERGE_AND_DELETE", request.getBooleanExtra("com.dramelix.rebotaremix.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
