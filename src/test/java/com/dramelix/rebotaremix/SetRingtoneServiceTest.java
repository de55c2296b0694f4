/*
 * Checks that the ringtone service copies an audio item's sound into shared storage, makes it the
 * default sound of the requested type, and announces the outcome with one local broadcast. Each
 * test calls setSound, which registers a local receiver, sends the same start intent a screen
 * would, runs the intent service on the test thread and then drains the main looper so the
 * broadcasts arrive before their actions are returned. assertDefault then reads the new default
 * back through the content resolver and checks its folder, title, type flag and bytes. The tracks
 * come from either a bundled asset or a local HTTP server.
 */
package com.dramelix.rebotaremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The two outcome actions; every test expects exactly one of them per run.
     */
    private static final String SET = "com.dramelix.rebotaremix.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.dramelix.rebotaremix.SetRingtoneService.ERROR";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as the screens do, drives the started intent and returns the actions heard. */
    private List<String> setSound(AudioItem.TrackType type, String url, String folder, int soundType) {
        // Actions are kept in delivery order, so a second or repeated broadcast makes the
        // single-element list comparisons fail.
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // A filter matches only if it lists every category the broadcast carries, so adding
        // DEFAULT lets broadcasts sent with or without it be heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);

        AudioItem item = new AudioItem();
        item.type = type;
        item.url = url;
        item.title = "Tone";
        Intent svc = new Intent(app, SetRingtoneService.class);
        svc.putExtra("com.dramelix.rebotaremix.SetRingtoneService.AUDIO_ITEM", item);
        svc.putExtra("com.dramelix.rebotaremix.SetRingtoneService.AUDIO_FOLDER", folder);
        svc.putExtra("com.dramelix.rebotaremix.SetRingtoneService.RINGTONE_TYPE", soundType);
        // The shadow only records the started intent; getNextStartedService takes it back so the
        // service handles exactly what startService was given.
        app.startService(svc);
        // handleIntent runs the service's work synchronously, so the copy and the settings change
        // are finished when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        // LocalBroadcastManager delivers through a handler on the main looper; without this idle,
        // heard would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    /** The default sound of soundType is a MediaStore row in dirType's folder holding bytes, with flag set. */
    private void assertDefault(int soundType, String dirType, String flag, byte[] bytes) throws Exception {
        // Returns null while no default of this type has been set, which the error test relies on.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, soundType);
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, flag};
        try(Cursor row = app.getContentResolver().query(uri, columns, null, null, null);
                InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertTrue(row.moveToFirst());
            // The stored file's parent must be the shared folder for the type, e.g. Ringtones for
            // TYPE_RINGTONE.
            assertEquals(new File(Environment.getExternalStorageDirectory(), dirType),
                    new File(row.getString(0)).getParentFile());
            assertEquals("Tone", row.getString(1));
            // The type column passed as flag, such as IS_RINGTONE, must read 1 for the row.
            assertEquals(1, row.getInt(2));
            // The stored sound must match the source byte for byte, so a truncated copy or a
            // re-encoded one fails.
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    private byte[] asset(String name) throws Exception {
        try(InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void assetTrackBecomesDefaultRingtone() throws Exception {
        // For an ASSET track the url is the asset name, and a null folder means the asset is
        // looked up at the root.
        List<String> heard = setSound(AudioItem.TrackType.ASSET, "tone_a.wav", null, RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of(SET), heard);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE, asset("tone_a.wav"));
    }

    @Test
    public void fileUrlTrackBecomesDefaultAlarm() throws Exception {
        byte[] tone = asset("tone_b.wav");
        // Port 0 lets the OS pick a free port, which is read back when the url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/tone_b.wav", exchange -> {
            // The Content-Length is the exact tone size, so the response body is sent in full and
            // not chunked.
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        List<String> heard;
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/tone_b.wav";
            heard = setSound(AudioItem.TrackType.FILE, url, null, RingtoneManager.TYPE_ALARM);
        } finally {
            // The server can stop right after setSound returns, because handleIntent has already
            // finished the download.
            server.stop(0);
        }

        assertEquals(List.of(SET), heard);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, tone);
    }

    @Test
    public void unreadableTrackGivesError() {
        // A missing asset, and a present one looked for under the playlist's asset folder.
        assertEquals(List.of(ERROR), setSound(AudioItem.TrackType.ASSET, "missing.wav", null,
                RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(List.of(ERROR), setSound(AudioItem.TrackType.ASSET, "tone_a.wav", "audio",
                RingtoneManager.TYPE_NOTIFICATION));

        // A failed read must not leave a MediaStore row behind.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        // Neither failing call may change the default notification sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
