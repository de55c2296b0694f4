/*
 * Drives AudioService under Robolectric the way the screens use it. setUp binds with the START
 * action and a player type, then swaps in a two-track asset playlist. Each test sends action
 * intents through the ServiceController, runs the main looper, and compares the local broadcasts
 * collected by the receiver with the state of the service and the playlist. ShadowMediaPlayer
 * reports every source as 1000 ms long with no preparation delay, so moving the looper clock by
 * 1000 ms ends a track. Each new player's shadow is recorded in creation order, so players.size()
 * counts how often a track was loaded.
 */
package com.dramelix.rebotaremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven as the activities drive it: bound with START, commanded by its action
 * intents, heard through its local broadcasts. The host's part: every data source lasts 1000 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by action, extra and broadcast names, for example X +
     * "broadcast.ERROR".
     */
    private static final String X = "com.dramelix.rebotaremix.";

    /**
     * Intents in delivery order; drain() reads and then empties the list.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * One shadow per MediaPlayer the service creates, appended by the create listener set in
     * setUp; index 0 is the first player created in the test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Raised on every send so each start command carries a new id.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Duration 1000 ms with zero preparation delay: preparing finishes within the same looper
        // pass, and advance(1000) completes a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // An asset's descriptor is known by its offset in the APK (the default reads a private field).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);

        IntentFilter filter = new IntentFilter();
        // The five broadcasts the service sends; a test fails on any action not listed here only
        // if it expects it, since unlisted ones are never heard.
        for(String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(X + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // The service is only created here; the START intent is passed straight to onBind, and the
        // instance is taken from the returned ServiceBinder's reference.
        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent(X + "audio.action.START", null, app, AudioService.class);
        bind.putExtra(X + "extra.PLAYER_TYPE", 0);
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();

        // Every test starts from tone_a.wav and tone_b.wav as ASSET tracks, with no retries
        // counted and no resume pending, so the first play of a track always loads it fresh.
        playlist = tones("list", "ASSET", "tone_a.wav", "tone_b.wav");
        service.setPlaylist(playlist);
        service.retryCount = 0;
        service.setResumePending(false);
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Builds a playlist whose id and name are both id, titled "Tone 0", "Tone 1", … by position,
     * with null descriptions and the same type for every track; tones("list", "ASSET", "a", "b")
     * gives two ASSET tracks titled Tone 0 and Tone 1.
     */
    private static Playlist tones(String id, String type, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for(int i = 0; i < files.length; i++) {
            titles[i] = "Tone " + i;
            types[i] = type;
        }
        return new Playlist.PlaylistBuilder(id, id).addTracks(files, titles, new String[files.length], types).build();
    }

    private Intent action(String name) {
        return new Intent(name, null, app, AudioService.class);
    }

    private Intent playIntent(int index) {
        // Play action with a track index and the same player type used when binding.
        Intent intent = action(service.getPlayAction());
        intent.putExtra(X + "extra.TRACK_INDEX", index);
        intent.putExtra(X + "extra.PLAYER_TYPE", 0);
        return intent;
    }

    private void send(Intent intent) {
        // Delivered as a start command, then the looper is idled so broadcasts the service posts
        // arrive before the test asserts.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(int ms) {
        // Moves the main looper's clock, firing scheduled work such as a track's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts heard since the last call, as "ACTION" or "ACTION=extra". */
    private List<String> drain() {
        List<String> out = new ArrayList<>();
        for(Intent i : heard) {
            // Strips the prefix, so X + "broadcast.STATE_CHANGED" becomes STATE_CHANGED.
            String name = i.getAction().substring((X + "broadcast.").length());
            // Only four actions carry a value; TRACK_CHANGED is listed bare, and a missing
            // SEEK_POSITION shows as -1.
            String value = name.equals("STATE_CHANGED") ? i.getStringExtra(X + "extra.STATE")
                    : name.equals("NOW_PLAYING_TEXT_CHANGED") ? i.getStringExtra(X + "extra.NOW_PLAYING_TEXT")
                    : name.equals("POSITION_CHANGED") ? String.valueOf(i.getIntExtra(X + "extra.SEEK_POSITION", -1))
                    : name.equals("ERROR") ? i.getStringExtra(X + "extra.ERROR_MESSAGE") : null;
            // An empty extra still gets the "=", which is how the stop test sees
            // "NOW_PLAYING_TEXT_CHANGED=".
            out.add(value == null ? name : name + "=" + value);
        }
        heard.clear();
        return out;
    }

    @Test
    public void playLoadsTheAssetTrackAndTellsTheScreens() throws Exception {
        send(playIntent(1));

        assertEquals(List.of("STATE_CHANGED=Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Tone 1", "STATE_CHANGED=Playing"), drain());
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        // In setUp the asset descriptor is reduced to its start offset, so matching tone_b.wav's
        // offset proves index 1 was opened.
        assertEquals(DataSource.toDataSource(null, app.getAssets().openFd("tone_b.wav").getStartOffset(), 0), players.get(0).getDataSource());
        assertTrue(players.get(0).isReallyPlaying());
    }

    @Test
    public void playWithoutIndexPlaysTheFirstTrackByUrlUnderItsTitleExtra() {
        // The current index is set to 1, but a play without TRACK_INDEX still plays index 0, and
        // the TITLE extra replaces the track title as the now-playing text.
        playlist = tones("web", "STREAM", "http://127.0.0.1/live", "http://127.0.0.1/other");
        playlist.setCurrentIndex(1);
        service.setPlaylist(playlist);
        Intent intent = action(service.getPlayAction());
        intent.putExtra(X + "extra.TITLE", "Live radio");

        send(intent);

        assertTrue(service.isPlaying());
        assertEquals("Live radio", service.getNowPlayingText());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(DataSource.toDataSource("http://127.0.0.1/live"), players.get(0).getDataSource());
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseThenPlayResumesWhereItWas() {
        send(playIntent(0));
        // Plays 300 ms first so the paused position is past the start.
        advance(300);
        drain();

        send(action(service.getPauseAction()));
        assertEquals(List.of("STATE_CHANGED=Paused"), drain());
        assertTrue(service.isPaused());
        assertTrue(service.isPrepared());
        int paused = service.getCurrentPosition();
        advance(300);

        // Playing the paused index resumes the same player: no new player, same position, and only
        // a Playing broadcast.
        send(playIntent(0));

        assertEquals(List.of("STATE_CHANGED=Playing"), drain());
        assertEquals(1, players.size());
        assertEquals(paused, service.getCurrentPosition());
    }

    @Test
    public void playOfThePausedTrackStartsOverOnceTheResumeIsCancelled() {
        send(playIntent(0));
        advance(300);
        send(action(service.getPauseAction()));
        drain();

        // With the resume flag cleared, the same play reloads the track: a second player is
        // created and playback starts at 0.
        service.setResumePending(false);
        send(playIntent(0));

        assertEquals(List.of("STATE_CHANGED=Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Tone 0", "STATE_CHANGED=Playing"), drain());
        assertEquals(2, players.size());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void stopUnloadsTheTrack() {
        send(playIntent(0));
        drain();

        send(action(service.getStopAction()));

        // Stopping sends an empty now-playing text; with nothing loaded, duration and position
        // both read -1.
        assertEquals(List.of("STATE_CHANGED=Stopped", "NOW_PLAYING_TEXT_CHANGED="), drain());
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertNull(service.getCurrentItem());
        assertEquals("", service.getNowPlayingText());
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void nextAndPreviousStepThroughThePlaylist() {
        send(playIntent(0));
        // Set to a non-zero value to show that a next command resets the retry count to 0.
        service.retryCount = 2;
        drain();

        send(action(service.getNextAction()));
        assertEquals(List.of("STATE_CHANGED=Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Tone 1", "STATE_CHANGED=Playing"), drain());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(0, service.retryCount);

        send(action(service.getPreviousAction()));
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekMovesThePlayerAndTellsThePosition() {
        send(playIntent(0));
        drain();

        // Called directly rather than by intent; the idle delivers the POSITION_CHANGED broadcast.
        service.seekTo(600);
        idle();

        assertEquals(List.of("POSITION_CHANGED=600"), drain());
        assertEquals(600, service.getCurrentPosition());
    }

    @Test
    public void afterATrackTheNextPlaysAndAfterTheLastPlaybackStops() {
        send(playIntent(0));
        drain();

        // The first 1000 ms end track 0 and start track 1; the next 1000 ms end the last track,
        // playback stops and the index stays at 1.
        advance(1000);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        advance(1000);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysTheTrack() {
        // With ONE_TRACK the track loops in its existing player: no broadcasts, no second player,
        // and the player is still playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(playIntent(1));
        drain();

        advance(1000);

        assertEquals(List.of(), drain());
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(players.get(0).isReallyPlaying());
        assertEquals(1, players.size());
    }

    @Test
    public void repeatAllWrapsToTheFirstTrack() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The service's repeat mode is written through to the playlist.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        send(playIntent(1));

        advance(1000);

        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aShuffledPlaylistKeepsItsTrackAndNextFollowsTheNewOrder() {
        // Four tracks with ALL_TRACKS, so next wraps after the last.
        playlist = tones("mix", "ASSET", "tone_a.wav", "tone_b.wav", "tone_a.wav", "tone_b.wav");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        send(playIntent(1));
        AudioItem playing = service.getCurrentItem();

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps the playing item current; the expected next item is the one after it in
        // the new order, wrapping with % 4.
        playlist.shuffle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertSame(playing, playlist.getCurrentItem());

        send(action(service.getNextAction()));

        assertSame(playlist.getItem((playlist.indexOf(playing) + 1) % 4), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFailingTrackIsRetriedThenErrorIsBroadcast() {
        send(playIntent(0));
        drain();

        // Each reported error triggers a retry with a new player. The first error gives retryCount
        // 1 and player 2; after players 1 and 2 also fail, no fourth player is made, and ERROR
        // with the track title is the last broadcast.
        players.get(0).invokeErrorListener(1, 0);
        idle();
        assertEquals(1, service.retryCount);
        assertEquals(2, players.size());
        assertTrue(service.isPlaying());

        players.get(1).invokeErrorListener(1, 0);
        idle();
        players.get(2).invokeErrorListener(1, 0);
        idle();

        List<String> told = drain();
        assertEquals("ERROR=Unable to play Tone 0", told.get(told.size() - 1));
        assertTrue(told.contains("STATE_CHANGED=Stopped"));
        assertEquals(3, players.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void anAssetIsOpenedUnderThePlaylistsAssetFolder() {
        // With assets looked up under a folder that holds none, opening fails: three Preparing
        // broadcasts (the first try and two retries), then ERROR.
        playlist.assetFolder = "missing";

        send(playIntent(0));

        List<String> told = drain();
        assertEquals(3, told.stream().filter("STATE_CHANGED=Preparing"::equals).count());
        assertEquals("ERROR=Unable to play Tone 0", told.get(told.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAnotherPlaylistWaitsUntilItsManagerHasLoadedIt() throws Exception {
        // The load intent is wrapped as a PendingIntent that the service fires when the requested
        // playlist is not the current one; its action "load" is what getNextStartedService
        // reports.
        Intent load = new Intent("load", null, app, AudioService.class);
        Intent intent = playIntent(1);
        intent.putExtra(X + "extra.PLAYLIST_ID", "saved");
        intent.putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", "prefix");
        intent.putExtra(X + "extra.TITLE", "Cached tone");
        intent.putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));

        send(intent);

        // Until the manager delivers the playlist, nothing is broadcast and the current playlist
        // is unchanged.
        assertEquals(List.of(), drain());
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertSame(playlist, service.getPlaylist());

        Playlist saved = tones("saved", "ASSET", "tone_b.wav", "tone_a.wav");
        // A loaded playlist with another id is ignored. The matching one arrives from a worker
        // thread, and the idle lets the deferred play run on the main looper: index 1 of the saved
        // playlist, under the TITLE extra.
        AudioService.onPlaylistLoaded(tones("elsewhere", "ASSET", "tone_a.wav"));
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(saved));
        worker.start();
        worker.join();
        idle();

        assertSame(saved, service.getPlaylist());
        assertSame(saved.getItem(1), service.getCurrentItem());
        assertEquals("Cached tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // Once "saved" is current, a play naming it starts at once and starts no further service.
        Intent again = playIntent(0);
        again.putExtra(X + "extra.PLAYLIST_ID", "saved");
        send(again);
        assertSame(saved.getItem(0), service.getCurrentItem());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anExpansionDropsThePendingPlayOfItsPlaylist() {
        // A pending play for "saved" is recorded; the expansion of "saved" drops it, so the later
        // load plays nothing and no player is ever created.
        Intent intent = playIntent(1);
        intent.putExtra(X + "extra.PLAYLIST_ID", "saved");
        send(intent);

        AudioService.onPlaylistExpanded(tones("saved", "ASSET", "tone_a.wav"));
        AudioService.onPlaylistLoaded(tones("saved", "ASSET", "tone_b.wav", "tone_a.wav"));
        idle();

        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isStopped());
        assertEquals(0, players.size());
    }
}
