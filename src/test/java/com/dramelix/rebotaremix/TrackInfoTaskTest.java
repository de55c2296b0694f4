/*
 * Exercises three background tasks that load track information: MetadataLoadTask reads a stream
 * server's statistics, AssetInfoTask reads tags from an asset descriptor and NetworkMetadataTask
 * reads tags for a url. Both listeners append every argument they receive to calls, so each test
 * can check what was delivered and in what order. The run helper executes a task, waits for its
 * result and then idles the main looper so the completion callbacks fire. Any server a test starts
 * is stopped in stopServers after the test.
 */
package com.dramelix.rebotaremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.dramelix.rebotaremix.stubs.MediaServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Holds a mix of ShoutcastInfo, "url code" strings and TrackInfo objects, in arrival order.
     */
    private final List<Object> calls = new ArrayList<>();
    private final MetadataLoadTask.ItemListener itemListener = new MetadataLoadTask.ItemListener() {
        @Override
        public void onInfoLoaded(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };
    /**
     * The method reference appends whatever the task delivers to calls.
     */
    private final LoadCallback loadCallback = calls::add;
    private MediaServer server;
    private HttpServer page;

    @After
    public void stopServers() {
        // Only some tests start each server, and a test that stops its server early sets the field
        // to null so it is not stopped twice.
        if(server != null) {
            server.stop();
        }
        if(page != null) {
            page.stop(0);
        }
    }

    /** Runs the task to its end and then the main looper, where the listeners are called. */
    @SafeVarargs
    private final <P> void run(AudioInfoTask<P, ?> task, P... params) throws Exception {
        task.execute(params);
        // Waits for the background result, so the idle below finds the completion already posted.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startServer() throws Exception {
        // Port 0 picks a free port, and getPort reports the one that was chosen.
        server = new MediaServer(0, new File("stubs/media"));
        server.start();
        return "http://localhost:" + server.getPort();
    }

    @Test
    public void liveStreamStatsAreReadFromTheServers7Html() throws Exception {
        String base = startServer();
        server.setSongTitle("Tone, in A");
        server.setMaxListeners(5);
        // Holding an open read on /stream makes one live listener, which is why current, peak and
        // unique listeners all read 1.
        InputStream listener = new URL(base + "/stream").openStream();
        try {
            // Reading some bytes first ensures the connection is counted before the task asks for
            // the statistics.
            assertTrue(listener.read(new byte[64]) > 0);
            run(new MetadataLoadTask(itemListener), base + "/stream");
        } finally {
            listener.close();
        }

        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(1, info.peakListeners);
        assertEquals(5, info.maxListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Tone, in A", info.getSongTitle());
    }

    @Test
    public void unreachableServerGivesMinus1ThenNull() throws Exception {
        String url = startServer() + "/stream";
        // After the stop the port refuses connections, which the task reports with code -1.
        server.stop();
        server = null;

        run(new MetadataLoadTask(itemListener), url);

        // An error is reported through onError and is then followed by onInfoLoaded with null.
        assertEquals(Arrays.asList(url + " -1", null), calls);
    }

    @Test
    public void pageThatIsNotAStatusLineGivesMinus3ThenNull() throws Exception {
        // A context at "/" matches every path, so /live gets an HTML page instead of a status
        // line, which yields code -3.
        page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><body><h1>Welcome</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        String url = "http://localhost:" + page.getAddress().getPort() + "/live";

        run(new MetadataLoadTask(itemListener), url);

        assertEquals(Arrays.asList(url + " -3", null), calls);
    }

    @Test
    public void assetTagsAreReadAndTheDescriptorClosed() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_a.wav");
        // The metadata is keyed by the same descriptor, offset and length that the task hands to
        // the retriever, or the lookup finds nothing.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        run(new AssetInfoTask(loadCallback), fd);

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Tone A", info.title);
        assertEquals("Sox", info.artist);
        // No album was registered, so the tag comes back as an empty string, not null.
        assertEquals("", info.album);
        assertEquals("2024", info.year);
        // The task must close the descriptor it was given.
        assertFalse(fd.getFileDescriptor().valid());
    }

    @Test
    public void urlTagsAreReadAndAnUnreadableUrlGivesEmptyTags() throws Exception {
        // The retriever is the host's: it reads only what is registered here, the url is not fetched.
        String base = "http://localhost";
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // The registered exception makes reading none.wav fail; the task then still delivers a
        // TrackInfo, with all four tags empty.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/none.wav"),
                new IllegalArgumentException("unreadable"));

        run(new NetworkMetadataTask(loadCallback), base + "/song.wav");
        run(new NetworkMetadataTask(loadCallback), base + "/none.wav");

        // The index follows run order, because each run completes before the next one starts.
        TrackInfo song = (TrackInfo) calls.get(0);
        assertEquals("Tones", song.album);
        assertEquals("", song.title);
        TrackInfo none = (TrackInfo) calls.get(1);
        assertEquals(Arrays.asList("", "", "", ""), Arrays.asList(none.title, none.artist, none.album, none.year));
    }

    @Test
    public void cancelStopsTheCallback() throws Exception {
        String url = startServer() + "/stream";
        MetadataLoadTask task = new MetadataLoadTask(itemListener);
        task.execute(url);
        // The background work has finished but the main looper has not run yet, so the completion
        // is still pending.
        assertEquals(1, task.get().status);

        // Cancelling at this point must stop the pending result from reaching the listener.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(calls.isEmpty());
    }
}
