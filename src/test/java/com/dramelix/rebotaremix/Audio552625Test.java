package com.dramelix.rebotaremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Where Audio552625 takes its own path: its track-info callbacks (tags of an asset and a FILE, an
 * asset that cannot be opened, a progress dialog brought back with no pending item). The jobs it
 * shares with the other screens are in ScreenJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp", shadows = ScreenHost.DeviceDialogs.class)
public class Audio552625Test {
    private ScreenHost host;
    private ActivityController<Audio552625> controller;
    private Audio552625 activity;

    @Before
    public void startHost() throws Exception {
        host = new ScreenHost();
        host.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private void launch() throws Exception {
        controller = host.launch(Audio552625.class, null);
        activity = controller.get();
        host.pumpUntil(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() == 6, 10000);
    }

    /** Long-presses row i and picks Track info, the first entry of its context menu. */
    private void askTrackInfo(int i) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(i).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** Track info of row i: the texts of its sections ("" when hidden); the dialog is closed. */
    private List<String> trackInfo(int i) throws Exception {
        askTrackInfo(i);
        host.pumpUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000);
        Dialog d = ShadowDialog.getLatestDialog();
        int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text };
        String[] texts = new String[ids.length];
        for(int k = 0; k < ids.length; k++) {
            TextView t = (TextView) d.findViewById(ids[k]);
            texts[k] = t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
        }
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        return Arrays.asList(texts);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndAFile() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(ScreenHost.BASE + "song.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Canopy Band");
        launch();

        String[] tags = ScreenHost.ASSET_TAGS[0];
        assertEquals(Arrays.asList("Forest Tone A", tags[1], tags[2], tags[3], "", "The first forest tone, played from the app"),
                trackInfo(0));
        assertEquals(Arrays.asList("Forest Song", "Canopy Band", "", "", "", "A forest song downloaded from the media server"),
                trackInfo(2));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTitleAndDescriptionOnly() throws Exception {
        launch();
        controller.pause().stop().destroy();
        host.pump();
        // The saved playlist names an asset folder that the app does not hold.
        File saved = activity.getFileStreamPath("Audio552625_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        Files.write(saved.toPath(), json.put("assetFolder", "gone").toString().getBytes(StandardCharsets.UTF_8));

        launch();
        assertEquals(Arrays.asList("Forest Tone A", "", "", "", "", "The first forest tone, played from the app"),
                trackInfo(0));
    }

    @Test
    public void aProgressDialogBroughtBackWithNoPendingItemGoesWithAToast() throws Exception {
        launch();
        host.server.stop();
        trackInfo(3);

        // The failed stream is not asked again: its info is posted at once, and the screen is
        // recreated before that post runs, with the progress dialog still up and no item pending.
        askTrackInfo(3);
        controller.recreate();
        activity = controller.get();
        host.pump();

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        for(Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
    }
}
