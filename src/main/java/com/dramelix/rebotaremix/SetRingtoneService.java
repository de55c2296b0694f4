/*
 * Turns a playlist track into the device's default ringtone, notification or alarm sound and
 * reports the outcome by local broadcast. As an IntentService it handles one intent at a time off
 * the main thread. onHandleIntent reads the track, asset folder and sound type from extras, open
 * gives a stream from the APK assets or the network, and copy moves the bytes into a MediaStore
 * entry or a public file. The broadcast action is RINGTONE_SET unless an IOException occurred,
 * which gives ERROR.
 */
package com.dramelix.rebotaremix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Copies the track to the public folder of its sound type (RingtoneManager TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM), adds it to MediaStore with the matching IS_* flag and makes
     * it the default sound of that type. Answers RINGTONE_SET, or ERROR when the
     * track cannot be read or copied.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.dramelix.rebotaremix.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dramelix.rebotaremix.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE; any type other than notification or alarm also
        // uses the ringtone folder and flag but is still passed on as given.
        int type = intent.getIntExtra("com.dramelix.rebotaremix.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.Media.IS_RINGTONE;
        if(type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if(type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        }

        // The last url segment names the copy and is the fallback title: a url ending in
        // /sounds/bell.mp3, or an asset url of bell.mp3, both give bell.mp3.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(flag, true);

        String action = "com.dramelix.rebotaremix.SetRingtoneService.RINGTONE_SET";
        try {
            InputStream in = open(item, folder);
            Uri uri;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the public folder, and the app may
                // not name its path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // From Q the entry is inserted first and then written through its content uri.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Before Q the file is written first and the entry then points at it through DATA.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch(IOException e) {
            action = "com.dramelix.rebotaremix.SetRingtoneService.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is opened as [folder/]url, any other track from its url.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if(item.isAsset()) {
            // Example: folder tones and url bell.mp3 open the asset tones/bell.mp3; an empty or
            // missing folder opens bell.mp3 itself.
            return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        }
        return new URL(item.url).openStream();
    }

    private static void copy(InputStream from, OutputStream to) throws IOException {
        // Both streams close here, also when a read or write fails, so callers hand them over and
        // do not close them.
        try(InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            int n;
            while((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
