/*
 * Robolectric tests of the Audio552628 screen, run against the media server that ScreenHost
 * starts. They check that the expanded feed's six rows are written to Audio552628_playlist.json
 * and read back when the server is gone. They check what the track-info dialog shows for an asset,
 * a downloaded file and a live stream, and that a stream whose stats failed is not asked again.
 * They also check that a progress dialog reopened with no pending item ends in the toast.
 * trackInfo opens the dialog, and shownInfo must follow it to wait for the result and read it.
 */
package com.dramelix.rebotaremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio552628Test {
    /**
     * The URL of the Desert Radio row. After its stats fail, activity.lastUrl holds this value.
     */
    private static final String STREAM = ScreenHost.BASE + "stream";
    /**
     * Rows as "title | description" in list order; the position in this list is the row index that
     * trackInfo takes.
     */
    private final List<String> tracks = Arrays.asList(
            "Desert Tone A | The first desert tone, played from the app",
            "Desert Tone B | The second desert tone, played from the app",
            "Desert Song | A desert song downloaded from the media server",
            "Desert Radio | Live desert radio from the media server",
            "Episode 1 | A short C tone.",
            "Episode 2 | A short E tone.");
    private ScreenHost host;
    private ActivityController<Audio552628> controller;
    private Audio552628 activity;

    @Before
    public void launch() throws Exception {
        // start() returns the host itself, so the launch can be chained on it.
        host = new ScreenHost().start();
        controller = host.launch(Audio552628.class, null);
        activity = controller.get();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Long-presses a row and picks Track info in its context menu, as a user does. */
    private void trackInfo(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // Entry 0 of the long-press menu is Track info.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** Waits for the track-info dialog and gives its sections' texts ("" when hidden). */
    private List<String> shownInfo() throws Exception {
        // While the info loads, the latest dialog is a ProgressDialog, so the loop ends once
        // another dialog, the info dialog, has taken its place; it gives up after 10000 ms.
        host.pumpUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000);
        Dialog d = ShadowDialog.getLatestDialog();
        int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text };
        String[] texts = new String[ids.length];
        for(int i = 0; i < ids.length; i++) {
            TextView t = (TextView) d.findViewById(ids[i]);
            // A hidden section counts as "", so the list always has six entries and can be
            // compared whole.
            texts[i] = t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
        }
        return Arrays.asList(texts);
    }

    @Test
    public void listShowsTheExpandedFeedSavedAndLoadedAgain() throws Exception {
        assertEquals(tracks, ScreenHost.rows(activity));
        assertTrue(activity.getFileStreamPath("Audio552628_playlist.json").isFile());

        // Without the server the feed cannot be expanded: the rows come from the saved file.
        controller.pause().stop().destroy();
        // With the server stopped and null, the second launch has only the saved playlist file to
        // build its rows from.
        host.server.stop();
        host.server = null;
        activity = host.launch(Audio552628.class, null).get();

        assertEquals(tracks, ScreenHost.rows(activity));
    }

    @Test
    public void trackInfoShowsTagsOfAnAssetAndAFileAndStatsOfALiveStream() throws Exception {
        trackInfo(0);
        // These tags come from the asset the first row plays.
        assertEquals(Arrays.asList("Desert Tone A", "Rebota Remix", "Test Tones", "2024", "",
                "The first desert tone, played from the app"), shownInfo());

        // Only ARTIST is set for this URL, so the shadow retriever gives null for the other keys,
        // and TrackInfo turns each null into "".
        ShadowMediaMetadataRetriever.addMetadata(ScreenHost.BASE + "song.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dune Band");
        trackInfo(2);
        assertEquals(Arrays.asList("Desert Song", "Dune Band", "", "", "",
                "A desert song downloaded from the media server"), shownInfo());

        // The song title the server reports is added to the title section, after a blank line.
        host.server.setSongTitle("Sand Wind");
        trackInfo(3);
        // The dialog's lines are joined with the platform line separator, so the expected texts
        // are built with it.
        String nl = System.getProperty("line.separator");
        assertEquals(Arrays.asList("Desert Radio" + nl + nl + "Sand Wind", "", "", "",
                "Stream is online" + nl + "Listeners: 0 (0 unique)" + nl + "Peak listeners: 0" + nl
                + "Maximum listeners: 32" + nl + "Bitrate: 64 kbps",
                "Live desert radio from the media server"), shownInfo());
    }

    @Test
    public void streamWhoseStatsFailIsNotAskedAgain() throws Exception {
        host.server.stop();
        host.server = null;
        List<String> titleOnly = Arrays.asList("Desert Radio", "", "", "", "", "Live desert radio from the media server");

        trackInfo(3);
        assertEquals(titleOnly, shownInfo());
        // The failed stats request has left the stream's URL in lastUrl.
        assertEquals(STREAM, activity.lastUrl);

        // Back on air, but the remembered url is not asked: the info shows at once.
        host.startServer();
        trackInfo(3);
        // One pump is enough here: no ProgressDialog on top shows that no new request was started.
        host.pump();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(titleOnly, shownInfo());
    }

    @Test
    public void noPendingItemGivesTheToast() {
        trackInfo(0);
        // The recreated activity has no pending item.
        controller.recreate();
        activity = controller.get();
        // A device reopens the saved progress dialog in the new activity, which has no item;
        // Robolectric's ShadowActivity keeps no managed dialogs across recreation, so the host
        // does it here.
        activity.showDialog(3);
        host.pump();

        // This test checks the literal text of the toast.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
