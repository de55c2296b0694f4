/*
 * Tests of the download cache: AudioCacheService and the IntentServices it starts (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater). Each service call that starts a helper is
 * followed by nextStarted or handleNext. These take the started intent from the shadow
 * application, check its component, run it through an IntentServiceController, and idle the main
 * looper so that its broadcasts reach received. last() then picks the latest broadcast of an
 * action. Started intents are taken in the order they were started, so a switch's saver must be
 * handled before its loader. The index registry kept through putCache and getCache, and the
 * broadcast receiver, outlive each test and are cleared in tearDown.
 */
package com.dramelix.rebotaremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService with its helpers, driven as Android would: each service start the code asks
 * for is taken from the shadow application and handled by a Robolectric controller; local
 * broadcasts are delivered by idling the main looper. Files come from an HttpServer on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of every extra key, as in EXTRA + "TO_PATH".
     */
    private static final String EXTRA = "com.dramelix.rebotaremix.extra.";
    /**
     * MAIN_FILE and OWN_FILE are the names of index files; tearDown clears their registry entries
     * along with "other.dat".
     */
    private static final String MAIN_FILE = "audio_cache.dat";
    private static final String OWN_FILE = "Audio552624_cache.dat";
    /**
     * The body /song.mp3 serves; a downloaded file must match it byte for byte.
     */
    private static final byte[] SONG = "ID3 a short song".getBytes();

    private Application app;
    private HttpServer server;
    private String baseUrl;
    /**
     * Counted down by the /slow.mp3 handler once its first 1000 bytes are flushed, so the test
     * knows the download is under way.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * Counted down by the test after the cancel; until then the handler holds back its second
     * chunk.
     */
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Every local broadcast, in the order it arrived; last() scans this list.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; baseUrl reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a handler blocked on its latch run while other requests are still
        // answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes HttpServer send a chunked body of any length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        // Sends one chunk, then the rest only after the test has sent its cancel.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The response declares 2000 bytes but sends only 1000 before it waits.
            exchange.sendResponseHeaders(200, 2000);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[1000]);
            body.flush();
            firstChunkSent.countDown();
            try {
                // The wait is capped at 10 s. If writing the second chunk fails once the
                // downloader has gone, the failure is ignored and the exchange still closed.
                cancelSent.await(10, TimeUnit.SECONDS);
                body.write(new byte[1000]);
            } catch (InterruptedException | IOException e) {
            }
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // One filter takes all eight broadcast actions, so received records each kind.
        for(String name : new String[] {"STATUS_CHANGE", "LOADED", "SAVED", "ERROR", "DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction("com.dramelix.rebotaremix.AudioCache.broadcast." + name);
        }
        // An intent's categories must all be in the filter, so broadcasts sent with
        // CATEGORY_DEFAULT match only because it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // FileDeleter's work runs where execute is called; its result still goes through the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Static state outlives a test: the local broadcast manager and the map registry.
        for(ServiceController<AudioCacheService> controller : services) {
            // Destroys every service that newService created, including those a test has not
            // removed.
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for(String name : new String[] {MAIN_FILE, OWN_FILE, "other.dat"}) {
            // A null map removes the file's entry from the registry, so the next test starts with
            // none.
            AudioCacheService.putCache(name, null);
        }
        server.stop(0);
    }

    @Test
    public void downloadFileCachesThenPlaysAndAnswersAlreadyInCacheNextTime() throws Exception {
        AudioCacheService service = newService();
        String url = baseUrl + "song.mp3";
        // The PendingIntent asks for AudioService's PLAY action; the test expects it to be sent
        // once the download is done.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent(app, AudioService.class).setAction("com.dramelix.rebotaremix.audio.action.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        assertTrue(service.downloadFile(url, false, true, play));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url).state);
        // While the item is queued, the service runs in the foreground with the download
        // notification.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // Runs the FileDownloader that downloadFile started; the idle inside handle delivers its
        // results.
        handleNext(FileDownloader.class);

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // The file is saved under the cache map's own directory.
        assertTrue(item.fileName.startsWith(new AudioCacheMap(null).getDirectory()));
        assertTrue(item.fileName.endsWith(".mp3"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.fileName).toPath()));
        assertEquals(url, last("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(item.fileName, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The progress notification was shown, and went with the foreground when the count fell to 0.
        assertTrue(shadowOf(service).isForegroundStopped());
        // AUTOPLAY: the PendingIntent was sent once the file was there.
        assertEquals("com.dramelix.rebotaremix.audio.action.PLAY", nextStarted(AudioService.class).getAction());

        // The second request finds the file: it broadcasts ALREADY_IN_CACHE, leaves the item READY
        // and starts no service.
        assertTrue(service.requestDownload(url));
        idle();
        assertEquals(item.fileName, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        assertNull(shadowOf(app).getNextStartedService());
        // Nothing to download: the service stays out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        AudioCacheService service = newService();
        String url = baseUrl + "slow.mp3";

        // getCachedPath already gives the path before any bytes arrive; the test checks afterwards
        // that nothing is left there.
        service.requestDownload(url);
        String path = service.getCachedPath(url);
        Intent request = nextStarted(FileDownloader.class);
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, request).create();
        FileDownloader downloader = controller.get();
        // onHandleIntent runs on its own thread, because the slow body would block the test thread
        // until the cancel came.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));

        // Android hands CANCEL to onStartCommand on the main thread while the worker runs.
        service.cancelDownload(url);
        Intent cancel = nextStarted(FileDownloader.class);
        assertEquals("com.dramelix.rebotaremix.FileDownloader.action.CANCEL", cancel.getAction());
        // 2 is the start id, as this is the downloader's second start.
        downloader.onStartCommand(cancel, 0, 2);
        // Lets the handler end its response once the cancel has been handled.
        cancelSent.countDown();
        worker.join(10000);
        controller.destroy();
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(service.isInCache(url));
        assertFalse(new File(path).exists());
        // No DOWNLOADED broadcast was ever received.
        assertNull(last("DOWNLOADED"));
    }

    @Test
    public void deleteCachedFileDeletesTheFileAndResetsTheItem() throws Exception {
        AudioCacheService service = newService();
        String url = baseUrl + "song.mp3";
        service.requestDownload(url);
        handleNext(FileDownloader.class);
        String path = service.getCachedPath(url);
        assertTrue(new File(path).exists());

        // true while a cached file exists; the second call below finds none and returns false.
        assertTrue(service.deleteCachedFile(url));
        idle();

        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.getItem(url).downloaded);
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        // Nothing cached is left to delete.
        assertFalse(service.deleteCachedFile(url));
    }

    @Test
    public void downloadErrorsLeaveNoFile() throws Exception {
        AudioCacheService service = newService();

        // UNACCEPTABLE_MIME_TYPES holds text/html: such an answer is an error, whatever its name.
        String page = baseUrl + "page.mp3";
        // /page.mp3 ends in .mp3 but is served as text/html.
        service.requestDownload(page);
        handleNext(FileDownloader.class);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getCachedPath(page)).exists());

        // An HTTP error status.
        String missing = baseUrl + "missing.mp3";
        // No context matches /missing.mp3, so HttpServer answers 404.
        service.requestDownload(missing);
        handleNext(FileDownloader.class);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("404"));
        assertFalse(new File(service.getCachedPath(missing)).exists());
        assertNull(last("DOWNLOADED"));
    }

    @Test
    public void saveCacheThenLoadRoundTripsTheIndex() throws Exception {
        AudioCacheService first = newService();
        first.switchFile(MAIN_FILE);
        handleNext(AudioCacheLoader.class);
        // Item a is fully set and b only queued; c is never set, to check that nothing extra is
        // loaded.
        first.setSaved("http://x/a.mp3", true);
        first.setStatus("http://x/a.mp3", CacheItem.CacheState.DOWNLOADED);
        first.setProgress("http://x/a.mp3", 1234);
        first.setStatus("http://x/b.mp3", CacheItem.CacheState.QUEUED);
        // SAVE_CACHE goes straight to onStartCommand, with start id 1.
        first.onStartCommand(new Intent("com.dramelix.rebotaremix.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", MAIN_FILE), 0, 1);
        handleNext(AudioCacheSaver.class);
        assertEquals(MAIN_FILE, last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A new service with nothing registered reads the file back.
        services.remove(0).destroy();
        AudioCacheService.putCache(MAIN_FILE, null);
        AudioCacheService second = newService();
        second.switchFile(MAIN_FILE);
        handleNext(AudioCacheLoader.class);

        assertEquals(MAIN_FILE, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem a = second.getItem("http://x/a.mp3");
        assertTrue(a.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        assertEquals(1234, a.progress);
        assertEquals(CacheItem.CacheState.QUEUED, second.getItem("http://x/b.mp3").state);
        assertFalse(second.hasItem("http://x/c.mp3"));
    }

    @Test
    public void switchFileSavesTheOldFileAndKeepsEachFilesEntries() throws Exception {
        AudioCacheService service = newService();
        // The first switch, to a file not yet registered, keeps what the working map holds.
        service.setStatus("http://x/w.mp3", CacheItem.CacheState.QUEUED);
        service.switchFile(MAIN_FILE);
        handleNext(AudioCacheLoader.class);
        assertTrue(service.hasItem("http://x/w.mp3"));
        service.setStatus("http://x/a.mp3", CacheItem.CacheState.QUEUED);

        // Leaving MAIN_FILE starts a saver and then a loader, and handleNext checks that they come
        // in that order.
        service.switchFile("other.dat");
        handleNext(AudioCacheSaver.class);
        handleNext(AudioCacheLoader.class);
        assertTrue(app.getFileStreamPath(MAIN_FILE).exists());
        assertFalse(service.hasItem("http://x/a.mp3"));
        service.setStatus("http://x/z.mp3", CacheItem.CacheState.QUEUED);

        // Switching back takes the registered map again; the file being left is saved.
        service.switchFile(MAIN_FILE);
        // Only a saver is handled: MAIN_FILE is still in the registry, so its map is taken from
        // there.
        handleNext(AudioCacheSaver.class);
        assertTrue(service.hasItem("http://x/a.mp3"));
        assertFalse(service.hasItem("http://x/z.mp3"));
        assertTrue(app.getFileStreamPath("other.dat").exists());
    }

    @Test
    public void loadAndMergeKeepsCurrentEntriesAddsTheOthersAndDeletesTheMergedFile() throws Exception {
        // A real file at the path the merged index gives for b.mp3, to show whether it gets
        // deleted.
        File replacedFile = new File(app.getFilesDir(), "old.mp3");
        assertTrue(replacedFile.createNewFile());
        AudioCacheMap main = new AudioCacheMap(null);
        main.setPath("http://x/a.mp3", "/cache/a.mp3");
        main.setPath("http://x/b.mp3", "/cache/b.mp3");
        // Writes the index to disk through the saver, leaving no registry entry for it.
        save(MAIN_FILE, main);
        AudioCacheMap own = new AudioCacheMap(null);
        own.setPath("http://x/b.mp3", replacedFile.getPath());
        own.setProgress("http://x/c.mp3", 7);
        save(OWN_FILE, own);

        AudioCacheService service = newService();
        service.switchFile(MAIN_FILE);
        handleNext(AudioCacheLoader.class);
        service.loadAndMerge(OWN_FILE);
        handleNext(AudioCacheLoader.class);

        assertEquals(OWN_FILE, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // a and b keep their current paths; b's other path from OWN_FILE is not taken.
        assertEquals("/cache/a.mp3", service.getCachedPath("http://x/a.mp3"));
        assertEquals("/cache/b.mp3", service.getCachedPath("http://x/b.mp3"));
        // c, known only in OWN_FILE, is added with its progress of 7.
        assertEquals(7, service.getItem("http://x/c.mp3").progress);
        // The merged entry's file at another path went with it, as did the merged file.
        assertFalse(replacedFile.exists());
        assertEquals(replacedFile.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(app.getFileStreamPath(OWN_FILE).exists());
        assertNull(AudioCacheService.getCache(OWN_FILE));

        // A merged file is not looked for again.
        service.loadAndMerge(OWN_FILE);
        // No service is started, since the merged file is not loaded again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadFinishedAfterASwitchIsRecordedInItsOwnFileByTheUpdater() throws Exception {
        AudioCacheService service = newService();
        service.switchFile(MAIN_FILE);
        handleNext(AudioCacheLoader.class);
        String url = baseUrl + "song.mp3";
        service.requestDownload(url);
        // The download request is taken but not yet run, so it finishes only after the switch.
        Intent request = nextStarted(FileDownloader.class);

        service.switchFile("other.dat");
        handleNext(AudioCacheSaver.class);
        handleNext(AudioCacheLoader.class);
        // The download finishes while other.dat is the current file, and the idle in the next line
        // delivers its result.
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent().destroy();
        idle();
        Intent update = nextStarted(AudioCacheUpdater.class);
        assertEquals("com.dramelix.rebotaremix.AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        // Clearing MAIN_FILE's registry entry means the updater has to work on the file on disk.
        AudioCacheService.putCache(MAIN_FILE, null);
        handle(AudioCacheUpdater.class, update);

        String path = request.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The current map, other.dat, never gets the item.
        assertFalse(service.hasItem(url));
        // The updater read the old file, marked the item and wrote the file again.
        handle(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", MAIN_FILE));
        AudioCacheMap saved = AudioCacheService.getCache(MAIN_FILE);
        assertTrue(saved.isInCache(url));
        assertEquals(path, saved.getPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(url));
    }

    private AudioCacheService newService() {
        // create() runs the service's onCreate; the controller is kept so that tearDown can
        // destroy it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    /**
     * Writes a map as the saver does, through the saver.
     */
    private void save(String filename, AudioCacheMap map) {
        // The saver takes the map from the registry. The entry is removed again afterwards, so the
        // file written is the only copy.
        AudioCacheService.putCache(filename, map);
        handle(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", filename));
        AudioCacheService.putCache(filename, null);
    }

    private Intent nextStarted(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("nothing started, expected " + type.getSimpleName(), intent);
        // Matching the class name makes a different helper started here fail the test.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <T extends IntentService> void handleNext(Class<T> type) {
        handle(type, nextStarted(type));
    }

    private <T extends IntentService> void handle(Class<T> type, Intent intent) {
        IntentServiceController<T> controller = Robolectric.buildIntentService(type, intent).create();
        // The helper runs on the test thread. The idle after it delivers what it posted to the
        // main looper, including its broadcasts.
        controller.handleIntent().destroy();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the most recent broadcast of the action, or null if none arrived.
     */
    private Intent last(String name) {
        String action = "com.dramelix.rebotaremix.AudioCache.broadcast." + name;
        Intent found = null;
        for(Intent intent : received) {
            if(action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
