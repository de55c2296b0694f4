/*
 * Checks Playlist's rules on small playlists made by the helper at the bottom, which installs rows
 * through TestTracks and builds from its arrays with a fixed screen class name. The tests cover
 * stepping and wrapping under each repeat mode, a shuffle that keeps the current track, what makes
 * two playlists the same, which track arrays count as expandable, and a load cancelled before it
 * ran.
 */
package com.dramelix.rebotaremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rules of Playlist that the player and the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void stepsWrapOnlyWhenRepeatingAll() {
        Playlist p = playlist(3);
        // At the first track with repeat off, previous stays on index 0 rather than wrapping to
        // the last track.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        p.next(Playlist.AdvanceReason.MANUAL);
        // Three steps from index 0 in a three-track list stop at index 2, because the third step
        // finds no next track.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeating one track, a manual next also stays on the last track.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(Playlist.AdvanceReason.MANUAL);
        // Only with every track repeating does next wrap from the last index to 0, and previous
        // wrap from 0 back to 2.
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        Playlist p = playlist(8);
        p.setCurrentIndex(5);
        List<String> before = urls(p);
        p.shuffle();
        assertEquals("track5", p.getCurrentItem().url);
        List<String> after = urls(p);
        // A fresh playlist(8) keeps the built order, so hasSameOrder must agree with whether the
        // shuffle happened to leave the urls in that order.
        assertEquals(after.equals(before), p.hasSameOrder(playlist(8)));
        // The names track0 to track7 sort the same as their indexes, so the sorted urls must equal
        // the order before the shuffle: tracks were only moved, never lost or duplicated.
        Collections.sort(after);
        assertEquals(before, after);
    }

    @Test
    public void samePlaylistMeansSameId() {
        Playlist a = playlist(2);
        assertTrue(a.isSamePlaylist(playlist(2)));
        assertTrue(a.hasSameOrder(playlist(2)));
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(app);
        other.activityClassName = "Other";
        assertFalse(a.isSamePlaylist(other.build()));
        // Two builds with no activityClassName set are not taken as the same playlist.
        assertFalse(new Playlist.PlaylistBuilder(app).build().isSamePlaylist(new Playlist.PlaylistBuilder(app).build()));
    }

    @Test
    public void onlyAPodcastWithAFeedIsExpandable() {
        // Each row gives type, file or feed url, title and description; a podcast with an empty
        // url does not make the arrays expandable.
        TestTracks.install(new String[] {"ASSET", "tone_a.wav", "Tone A", ""},
                new String[] {"PODCAST", "", "No feed", ""});
        assertFalse(Playlist.isExpandable(app, TestTracks.TYPES, TestTracks.FILES));

        TestTracks.install(new String[] {"ASSET", "tone_a.wav", "Tone A", ""},
                new String[] {"PODCAST", "http://127.0.0.1:1/feed.xml", "Feed", "A feed"});
        assertTrue(Playlist.isExpandable(app, TestTracks.TYPES, TestTracks.FILES));
        // Built straight from the arrays, the feed stays one unexpanded entry.
        Playlist p = new Playlist.PlaylistBuilder(app)
                .fromResources(app, TestTracks.FILES, TestTracks.TITLES, TestTracks.DESCRIPTIONS, TestTracks.TYPES).build();
        assertEquals(2, p.size());
        assertEquals(AudioItem.TrackType.PODCAST, p.getItem(1).type);
        assertEquals("http://127.0.0.1:1/feed.xml", p.getUrl(1));
    }

    @Test
    public void cancelledLoadEndsWithoutPlaylist() throws IOException {
        // The file is saved first so that it exists; the loader is marked cancelled before load
        // runs and must end failed, with no playlist to hand out.
        new Playlist.PlaylistLoader(playlist(2)).save(app, "cancelled.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(app, "cancelled.json");
        assertTrue(loader.isCancelled());
        assertTrue(loader.hasFailed());
        assertNull(loader.toPlaylist(app));
    }

    /**
     * Tracks track0..track(n-1), the first one current.
     */
    private Playlist playlist(int n) {
        String[][] rows = new String[n][];
        for(int i = 0; i < n; i++) {
            rows[i] = new String[] {"FILE", "track" + i, "Track " + i, ""};
        }
        TestTracks.install(rows);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app)
                .fromResources(app, TestTracks.FILES, TestTracks.TITLES, TestTracks.DESCRIPTIONS, TestTracks.TYPES);
        // With the class name set, two playlist(n) builds of the same n count as the same
        // playlist, which samePlaylistMeansSameId relies on.
        builder.activityClassName = "Screen";
        return builder.build();
    }

    private static List<String> urls(Playlist p) {
        List<String> urls = new ArrayList<>();
        for(int i = 0; i < p.size(); i++) {
            urls.add(p.getUrl(i));
        }
        return urls;
    }
}
