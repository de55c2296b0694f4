/*
 * Runs one set of tests against each of five playlist manager classes. Each parameter row names
 * the class and the static status, loading and saving methods it offers. The manager's static
 * members are reached through ReflectionHelpers because the class is chosen at runtime. Tests
 * either handle an intent synchronously on the main thread through handle(), or send intents
 * through onStartCommand so the IntentService's own worker thread runs them while the test waits
 * on latches. A loopback HttpServer serves a fixed RSS feed at /feed.xml, and serves it at
 * /slow.xml only once slowRelease opens, so an expansion can be caught mid-fetch. Results are read
 * from the local broadcasts collected in received, from the static current playlist and from the
 * status queries.
 */
package com.dramelix.rebotaremix;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each job of the five playlist managers, run as Android runs an IntentService: built for the
 * intent, created, the intent handled (or queued to its own worker thread), results read from its
 * local broadcasts and its preferences. Feeds come from a JDK HttpServer on loopback.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names use this fixed prefix, while action and broadcast names use the prefix each
     * class returns from getActionPrefix.
     */
    private static final String EXTRA = "com.dramelix.rebotaremix.PlaylistManager.extra.";
    private static final String FILENAME = "test_playlist.json";
    /**
     * One hour in milliseconds, used both to date the file and as a max age.
     */
    private static final long HOUR = 3600000L;

    /**
     * "{0}" labels each run with the screen name from its row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row gives the screen name, the status method, the loading query and the saving
        // query, in the constructor's parameter order.
        return asList(new Object[][] {
                {"Audio552622", "readStatus", "isLoading", "isSaving"},
                {"Audio552624", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"Audio552625", "getStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"Audio552628", "getStatus", "isLoading", "isSavingOrExpanding"},
                {"Audio552629", "readStatus", "isLoading", "isSavingOrExpanding"}});
    }

    private final Class<? extends IntentService> manager;
    private final String seedId;
    private final String statusQuery;
    private final String loadingQuery;
    private final String savingQuery;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Counts hits on /feed.xml only; stays 0 where a cancellation must stop the expansion before
     * that feed is fetched.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    /**
     * Opens when /slow.xml is first requested, so the test knows the worker is blocked inside that
     * fetch.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds the /slow.xml reply back until opened, or for at most 20 s.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    public PlaylistManagerTest(String screen, String statusQuery, String loadingQuery, String savingQuery)
            throws ClassNotFoundException {
        // "Audio552622" gives com.dramelix.rebotaremix.Audio552622_PlaylistManager; asSubclass
        // throws if the class is not an IntentService.
        manager = Class.forName("com.dramelix.rebotaremix." + screen + "_PlaylistManager").asSubclass(IntentService.class);
        // The screen's full class name, set as activityClassName on playlists and expected back as
        // the PLAYLIST_ID extra.
        seedId = "com.dramelix.rebotaremix." + screen;
        this.statusQuery = statusQuery;
        this.loadingQuery = loadingQuery;
        this.savingQuery = savingQuery;
    }

    @Before
    public void setUp() throws IOException {
        // The current playlist is static state, so each test begins from none.
        setCurrent(null);
        IntentFilter filter = new IntentFilter();
        for(String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Port 0 lets the system pick a free loopback port; base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/feed.xml", exchange -> {
            feedRequests.incrementAndGet();
            reply(exchange);
        });
        // Blocks the server thread until released, then replies with the same feed.
        server.createContext("/slow.xml", exchange -> {
            slowRequested.countDown();
            try {
                slowRelease.await(20, TimeUnit.SECONDS);
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(exchange);
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Opens the latch first so no handler stays blocked while the server stops.
        slowRelease.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadTakesAFreshFileAndRejectsAStaleOne() throws IOException {
        savePlaylistFile();
        File file = app.getFileStreamPath(FILENAME);
        long now = System.currentTimeMillis();
        // The file is two hours old: accepted with a 3-hour max age and rejected as STALE with a
        // 1-hour one.
        file.setLastModified(now - 2 * HOUR);

        handle(load(3 * HOUR));
        assertEquals(asList("PLAYLIST_LOADED"), names());
        assertEquals(FILENAME, received.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(seedId, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The loaded playlist holds the two saved tracks in order, and the status becomes FRESH.
        assertEquals(asList("ASSET tone_a.wav Tone A", "FILE " + base + "song.mp3 Song"), tracks(current()));
        assertEquals(PlaylistStatus.FRESH, status());

        setCurrent(null);
        handle(load(HOUR));
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), names());
        assertNull(current());

        // A file dated after the load started is stale too.
        file.setLastModified(now + HOUR);
        handle(load(3 * HOUR));
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), names());

        // createLoadIntent sends max age 0: any age is accepted.
        handle(ReflectionHelpers.callStaticMethod(manager, "createLoadIntent",
                ClassParameter.from(Context.class, app), ClassParameter.from(String.class, FILENAME)));
        assertEquals(asList("PLAYLIST_LOADED"), names());
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadReportsAMissingOrUnreadableFile() throws IOException {
        // With no file written yet the load reports NOT_FOUND and leaves no current playlist.
        handle(load(HOUR));
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), names());
        assertEquals(FILENAME, received.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertNull(current());
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // A truncated JSON array is reported as ERROR_LOADING, not NOT_FOUND.
        try(OutputStream out = app.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        handle(load(HOUR));
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), names());
        assertNull(current());
    }

    @Test
    public void expandFetchesFeedsAndSavesTheResult() throws IOException {
        // Rows are type, file or URL, title and description. No context serves missing.xml, so
        // that feed's fetch fails.
        TestTracks.install(new String[] {"ASSET", "tone_a.wav", "Tone A", "An asset"},
                new String[] {"FILE", base + "song.mp3", "Song", "A file"},
                new String[] {"PODCAST", base + "feed.xml", "Feed", "A feed"},
                new String[] {"PODCAST", base + "missing.xml", "Missing", "No such feed"});
        Playlist seed = seed();

        // SAVE_AFTER_EXPANDING adds a PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED and writes
        // the file.
        handle(expand().putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names());
        assertEquals(seedId, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = current();
        // Expansion yields a new object that still counts as the same playlist as the seed,
        // keeping its author and description.
        assertNotSame(seed, expanded);
        assertTrue(expanded.isSamePlaylist(seed));
        assertEquals("Author", expanded.author);
        assertEquals("About", expanded.description);
        // One FILE per feed item with an enclosure; the feed that fails adds nothing.
        assertEquals(asList("ASSET tone_a.wav Tone A", "FILE " + base + "song.mp3 Song",
                "FILE " + base + "ep1.mp3 Episode 1", "FILE " + base + "ep2.mp3 Episode 2"), tracks(expanded));
        // Item 3 is Episode 2, because the feed's Notice item has no enclosure; its CDATA
        // description keeps its markup.
        assertEquals("Second <b>bold</b>", expanded.getItem(3).description);
        assertEquals(0, expanded.getCurrentIndex());
        assertEquals(PlaylistStatus.SAVED, status());

        // Loading the written file back gives the same track list.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILENAME);
        assertEquals(tracks(expanded), tracks(loader.toPlaylist(app)));
    }

    @Test
    public void expandWithoutPlaylistOrTracksFails() {
        // Without a current playlist, expansion fails with no PLAYLIST_ID extra; with a seed whose
        // only feed fails, it fails carrying the seed's id and leaves the seed current.
        TestTracks.install(new String[] {"PODCAST", base + "missing.xml", "Missing", ""});
        handle(expand());
        assertEquals(asList("ERROR ERROR_EXPANDING"), names());
        assertFalse(received.get(0).hasExtra(EXTRA + "PLAYLIST_ID"));

        Playlist seed = seed();
        handle(expand());
        assertEquals(asList("ERROR ERROR_EXPANDING"), names());
        assertEquals(seedId, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(seed, current());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws IOException {
        TestTracks.install(new String[] {"ASSET", "tone_a.wav", "Tone A", "An asset"},
                new String[] {"FILE", base + "song.mp3", "Song", "A file"});
        // Every playlist and item field is set to a non-default value so describe() compares them
        // all after the round trip.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app)
                .fromResources(app, TestTracks.FILES, TestTracks.TITLES, TestTracks.DESCRIPTIONS, TestTracks.TYPES);
        builder.activityClassName = seedId;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.title = "Title";
        builder.author = "Author";
        builder.description = "About";
        builder.image = "cover.png";
        builder.date = "2020-01-01";
        builder.info = "Info";
        builder.genre = "Genre";
        Playlist playlist = builder.build();
        playlist.assetFolder = "tones";
        playlist.setCurrentIndex(1);
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(1).album = "Album";
        playlist.getItem(1).year = "1999";
        setCurrent(playlist);

        handle(request("SAVE").putExtra(EXTRA + "FILENAME", FILENAME));
        assertEquals(asList("PLAYLIST_SAVED"), names());
        assertEquals(FILENAME, received.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILENAME);
        assertEquals(describe(playlist), describe(loader.toPlaylist(app)));

        setCurrent(null);
        // With no current playlist, SAVE reports ERROR_SAVING.
        handle(request("SAVE").putExtra(EXTRA + "FILENAME", FILENAME));
        assertEquals(asList("ERROR ERROR_SAVING"), names());
    }

    @Test
    public void cancelBeforeExpandFetchesNothing() {
        TestTracks.install(new String[] {"PODCAST", base + "feed.xml", "Feed", ""});
        Playlist seed = seed();
        // The EXPAND intent is attached to the controller but not yet handled; CANCEL arrives
        // through onStartCommand first.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, expand()).create();

        controller.get().onStartCommand(request("CANCEL"), 0, 1);
        controller.handleIntent();
        // Only the first broadcast is checked, then that no PLAYLIST_EXPANDED follows, that no
        // feed was fetched, that the seed stays current and that the service stopped itself.
        assertEquals("ERROR CANCELLED_EXPANDING", names().get(0));
        assertEquals(seedId, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertFalse(names().contains("PLAYLIST_EXPANDED"));
        assertEquals(0, feedRequests.get());
        assertSame(seed, current());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void cancelDuringExpandStopsIt() throws InterruptedException {
        TestTracks.install(new String[] {"PODCAST", base + "slow.xml", "Slow", ""},
                new String[] {"PODCAST", base + "feed.xml", "Feed", ""});
        Playlist seed = seed();
        // Built without an intent: both intents go through onStartCommand, so EXPAND runs on the
        // service's worker thread.
        IntentService service = Robolectric.buildIntentService(manager, null).create().get();

        // The service's own worker thread runs the expansion; the cancel comes on the main thread.
        service.onStartCommand(expand(), 0, 1);
        // The cancel is sent only once the worker is blocked in /slow.xml; after release,
        // /feed.xml is never requested.
        assertTrue(slowRequested.await(20, TimeUnit.SECONDS));
        service.onStartCommand(request("CANCEL"), 0, 2);
        slowRelease.countDown();
        // The worker's broadcast reaches the receiver only when the main looper runs, which
        // awaitBroadcast does while polling.
        awaitBroadcast();
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), names());
        assertEquals(seedId, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(0, feedRequests.get());
        assertSame(seed, current());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void statusReachesOtherComponentsThroughPreferences() throws InterruptedException {
        TestTracks.install(new String[] {"PODCAST", base + "slow.xml", "Slow", ""});
        // Before any job has run, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        seed();
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, null).create();

        controller.get().onStartCommand(expand(), 0, 1);
        assertTrue(slowRequested.await(20, TimeUnit.SECONDS));
        assertEquals(PlaylistStatus.EXPANDING, status());
        // While the worker is blocked mid-fetch, the status is EXPANDING and isExpanding, the
        // loading query and the saving query all answer true.
        assertEquals(asList(true, true, true), queries());
        slowRelease.countDown();
        awaitBroadcast();
        assertEquals(asList("PLAYLIST_EXPANDED"), names());

        // After destroy the status stays EXPANDED and all three queries answer false.
        controller.destroy();
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertEquals(asList(false, false, false), queries());
    }

    private String prefix() {
        // Actions are formed as prefix + "action." + NAME and broadcasts as prefix + "broadcast."
        // + NAME.
        return ReflectionHelpers.callStaticMethod(manager, "getActionPrefix");
    }

    private Intent request(String action) {
        return new Intent(prefix() + "action." + action, null, app, manager);
    }

    private Intent load(long maxAge) {
        return request("LOAD").putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // Resource ids from TestTracks for the lists the expansion reads its files, titles,
        // descriptions and types from.
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", TestTracks.FILES)
                .putExtra(EXTRA + "TITLES_RES_ID", TestTracks.TITLES)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", TestTracks.DESCRIPTIONS)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", TestTracks.TYPES);
    }

    /**
     * A new service instance handles the intent on this (main) thread; its broadcasts are delivered.
     */
    private void handle(Intent intent) {
        // Cleared first so names() shows only this intent's broadcasts.
        received.clear();
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
    }

    private void awaitBroadcast() throws InterruptedException {
        // Polls at most 2000 times, 10 ms apart (about 20 s), running the main looper each time,
        // and stops at the first broadcast; on timeout it returns quietly and the caller's
        // assertions fail.
        for(int i = 0; i < 2000 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The broadcasts received, as "NAME" or "NAME STATUS".
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for(Intent i : received) {
            // Keeps the text after the last dot, and appends the STATUS extra when present: a
            // PLAYLIST_NOT_LOADED broadcast with STATUS STALE becomes "PLAYLIST_NOT_LOADED STALE".
            String name = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            String status = i.getStringExtra(EXTRA + "STATUS");
            names.add(status == null ? name : name + " " + status);
        }
        return names;
    }

    private Playlist current() {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    private void setCurrent(Playlist p) {
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, p));
    }

    private PlaylistStatus status() {
        // The method name differs by row; the application is passed where a ContextWrapper is
        // expected.
        return ReflectionHelpers.callStaticMethod(manager, statusQuery, ClassParameter.from(ContextWrapper.class, app));
    }

    /**
     * isExpanding and the manager's loading and saving queries, as another component asks them.
     */
    private List<Boolean> queries() {
        List<Boolean> answers = new ArrayList<>();
        // isExpanding has the same name in every row, and the other two names come from the
        // parameters.
        for(String query : new String[] {"isExpanding", loadingQuery, savingQuery}) {
            answers.add(ReflectionHelpers.<Boolean>callStaticMethod(manager, query, ClassParameter.from(ContextWrapper.class, app)));
        }
        return answers;
    }

    /**
     * The empty playlist an activity hands the manager before EXPAND.
     */
    private Playlist seed() {
        // No tracks are added; activityClassName ties the seed to this manager's id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.activityClassName = seedId;
        builder.author = "Author";
        builder.description = "About";
        Playlist seed = builder.build();
        setCurrent(seed);
        return seed;
    }

    private void savePlaylistFile() throws IOException {
        TestTracks.install(new String[] {"ASSET", "tone_a.wav", "Tone A", "An asset"},
                new String[] {"FILE", base + "song.mp3", "Song", "A file"});
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app)
                .fromResources(app, TestTracks.FILES, TestTracks.TITLES, TestTracks.DESCRIPTIONS, TestTracks.TYPES);
        builder.activityClassName = seedId;
        // Written through PlaylistLoader.save, the same path the load tests read back.
        new Playlist.PlaylistLoader(builder.build()).save(app, FILENAME);
    }

    private static List<String> tracks(Playlist p) {
        List<String> tracks = new ArrayList<>();
        for(int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            // One line per track, for example "ASSET tone_a.wav Tone A".
            tracks.add(item.type + " " + item.url + " " + item.title);
        }
        return tracks;
    }

    private static String describe(Playlist p) {
        // String.join writes a null field as "null", so null fields are compared too; the current
        // index follows the fields.
        StringBuilder s = new StringBuilder(String.join("|", p.id, p.name, p.title, p.author, p.description, p.image,
                p.date, p.info, p.genre, p.assetFolder, p.shuffleMode.name(), p.repeatMode.name())).append('|').append(p.getCurrentIndex());
        for(int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            s.append('\n').append(String.join("|", item.type.name(), item.url, item.title, item.description,
                    item.artist, item.album, item.year));
        }
        return s.toString();
    }

    private void reply(HttpExchange exchange) throws IOException {
        // Three items, the middle one without an enclosure; the last description is CDATA holding
        // markup.
        String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Test feed</title>"
                + "<description>Channel</description>"
                + "<item><title>Episode 1</title><description>First</description>"
                + "<enclosure url=\"" + base + "ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                + "<item><title>Notice</title><description>No audio</description></item>"
                + "<item><title>Episode 2</title><description><![CDATA[Second <b>bold</b>]]></description>"
                + "<enclosure url=\"" + base + "ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                + "</channel></rss>";
        byte[] body = feed.getBytes(StandardCharsets.UTF_8);
        // Sends the exact body length as the content length before writing the body.
        exchange.sendResponseHeaders(200, body.length);
        try(OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
