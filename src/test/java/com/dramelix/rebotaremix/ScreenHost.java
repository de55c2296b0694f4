package com.dramelix.rebotaremix;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dramelix.rebotaremix.stubs.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, what a device does for the app: the media server the playlists name (the
 * stubs/ stand-in on 127.0.0.1:18765, serving a copy of stubs/media), the real binders of the bound services, every started
 * service run (IntentServices too), and the media shadows told each track's length and the asset
 * tracks' tags. Used by ScreenStart and the screen tests, never by src/main.
 */
public class ScreenHost {
    public static final String[] SCREENS = { "Audio552622", "Audio552624", "Audio552625", "Audio552628", "Audio552629" };
    public static final String BASE = "http://localhost:18765/";
    public static final String[] ASSETS = { "tone_a.wav", "tone_b.wav" };
    /**
     * The tags of each asset track, as MediaMetadataRetriever gives them: title, artist, album, year.
     */
    public static final String[][] ASSET_TAGS = {
        { "Tone A", "Rebota Remix", "Test Tones", "2024" },
        { "Tone B", "Rebota Remix", "Test Tones", "2025" }
    };

    public final Application app = RuntimeEnvironment.getApplication();
    public MediaServer server;
    /**
     * The folder the stand-in serves: a copy of stubs/media, so a test can take a file away while
     * the port stays held.
     */
    public File media;
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private int startId;

    /**
     * Starts the stand-in (one retry after a wait if the port is busy), then readies the media
     * shadows and the binders.
     */
    public ScreenHost start() throws Exception {
        media = Files.createTempDirectory("media").toFile();
        for(File f : new File("stubs/media").listFiles()) {
            Files.copy(f.toPath(), new File(media, f.getName()).toPath());
        }
        startServer();

        // Assets share the APK's descriptor; their start offset tells them apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Map<DataSource, Integer> durations = new HashMap<>();
        for(int i = 0; i < ASSETS.length; i++) {
            AssetFileDescriptor fd = app.getAssets().openFd(ASSETS[i]);
            DataSource ds = DataSource.toDataSource("asset@" + fd.getStartOffset());
            fd.close();
            durations.put(ds, wavMillis(app.getAssets().open(ASSETS[i])));
            int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
            for(int k = 0; k < keys.length; k++) {
                ShadowMediaMetadataRetriever.addMetadata(ds, keys[k], ASSET_TAGS[i][k]);
            }
        }
        for(File f : media.listFiles((d, n) -> n.endsWith(".wav"))) {
            durations.put(DataSource.toDataSource(BASE + f.getName()), wavMillis(new FileInputStream(f)));
        }
        // A live stream has no length and no end: its one event, at the far end, does nothing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            Integer ms = durations.get(ds);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ms != null ? ms : -1, 0);
            if(ms == null) {
                info.events.clear();
                info.scheduleEventAtOffset(Integer.MAX_VALUE, (mp, shadow) -> { });
            }
            return info;
        });

        bind(AudioService.class, "com.dramelix.rebotaremix.audio.action.START", "com.dramelix.rebotaremix.audio.action.PLAY");
        bind(AudioCacheService.class, null, "com.dramelix.rebotaremix.AudioCache.action.START");
        return this;
    }

    /**
     * Other builds on this machine may hold the port for a while: one retry, after waiting (up to
     * five minutes) until nothing answers on it.
     */
    public void startServer() throws Exception {
        try {
            server = new MediaServer(18765, media);
        } catch(BindException e) {
            long end = System.currentTimeMillis() + 300000;
            while(System.currentTimeMillis() < end && answers(18765)) {
                Thread.sleep(1000);
            }
            server = new MediaServer(18765, media);
        }
        server.start();
    }

    private static boolean answers(int port) {
        try(Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * Closes the screens launched (their receivers stay registered otherwise), stops the stand-in
     * and destroys the services still held.
     */
    public void stop() {
        for(ActivityController<?> c : activities) {
            c.close();
        }
        activities.clear();
        if(server != null) {
            server.stop();
        }
        for(ServiceController<?> c : services.values()) {
            c.destroy();
        }
        services.clear();
        if(media != null) {
            for(File f : media.listFiles()) {
                f.delete();
            }
            media.delete();
        }
    }

    /**
     * The service of cls, created once and kept, as the system keeps a running service.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> ServiceController<T> service(Class<T> cls) {
        return (ServiceController<T>) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create());
    }

    /**
     * Registers the real binder of cls for bindService with each of the actions.
     */
    private void bind(Class<? extends Service> cls, String... actions) {
        ComponentName name = new ComponentName(app, cls);
        Service s = service(cls).get();
        for(String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, s.onBind(intent));
        }
    }

    /**
     * Runs the main looper and every started service, until neither has work now. Returns how
     * many services ran.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int pump() {
        int ran = 0;
        boolean busy = true;

        while(busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while((intent = shadowOf(app).getNextStartedService()) != null) {
                Class cls;
                try {
                    cls = Class.forName(intent.getComponent().getClassName());
                } catch(ClassNotFoundException e) {
                    throw new IllegalStateException("no service " + intent.getComponent(), e);
                }
                if(IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
                } else {
                    service(cls).withIntent(intent).startCommand(0, ++startId);
                }
                ran++;
                busy = true;
            }
        }
        return ran;
    }

    /**
     * Pumps until done is true, letting background threads (AsyncTasks, the stand-in) run.
     */
    public void pumpUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        pump();
        while(!done.getAsBoolean()) {
            if(System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
            pump();
        }
    }

    /**
     * Starts a screen as the launcher does, with extras from extra (may be null), and pumps.
     */
    public <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent extra) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(extra != null) {
            intent.putExtras(extra);
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        activities.add(c);
        pump();
        return c;
    }

    /**
     * The title and description of each row the list shows.
     */
    public static List<String> rows(Activity a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for(int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView description = (TextView) row.findViewById(R.id.row_description);
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText()
                    + (description.getVisibility() == View.VISIBLE ? " | " + description.getText() : ""));
        }
        return rows;
    }

    /**
     * Draws a view (an activity's or a dialog's decor view) into a PNG file.
     */
    public static void snapshot(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try(OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Length of a canonical WAV (44-byte header) from its byte rate and data size.
     */
    private static int wavMillis(InputStream in) throws IOException {
        byte[] h = new byte[44];
        try(DataInputStream d = new DataInputStream(in)) {
            d.readFully(h);
        }
        long rate = (h[28] & 0xff) | (h[29] & 0xff) << 8 | (h[30] & 0xff) << 16 | (long) (h[31] & 0xff) << 24;
        long size = (h[40] & 0xff) | (h[41] & 0xff) << 8 | (h[42] & 0xff) << 16 | (long) (h[43] & 0xff) << 24;
        return (int) (size * 1000 / rate);
    }

    /**
     * Managed dialogs as a device has them. Robolectric's ShadowActivity keeps them in a map of its
     * own: it prepares a dialog only when it creates it, and saves and restores none with the
     * activity. This shadow lets Activity's own code run instead (use with
     * {@code @Config(shadows = ScreenHost.DeviceDialogs.class)}).
     */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        @ForType(Activity.class)
        public interface ActivityDialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected void showDialog(int id) {
            showDialog(id, null);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ActivityDialogs.class, realActivity).removeDialog(id);
        }
    }
}
