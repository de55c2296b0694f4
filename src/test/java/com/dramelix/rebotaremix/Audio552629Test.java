/*
 * Robolectric test of one timing case in Audio552629, in which the screen is recreated between the
 * arrival of a track's tags and the showing of its info. The setup waits until all six rows are
 * shown. askTrackInfo finds the Track info entry by its title, not by its position in the menu.
 * The test holds the background work in a list so that it can run each step by hand.
 */
package com.dramelix.rebotaremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Where Audio552629 takes its own path (the shared jobs are in ScreenJobsTest): a progress dialog
 * brought back without its item gives the toast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp", shadows = ScreenHost.DeviceDialogs.class)
public class Audio552629Test {
    private ScreenHost host;
    private ActivityController<Audio552629> controller;
    private Audio552629 activity;

    @Before
    public void launch() throws Exception {
        host = new ScreenHost().start();
        controller = host.launch(Audio552629.class, null);
        activity = controller.get();
        // Waits up to 10000 ms for the six rows.
        host.pumpUntil(() -> ScreenHost.rows(activity).size() == 6, 10000);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Long-presses row i and picks Track info from its context menu. */
    private void askTrackInfo(int i) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // performLongClick returns true only when a listener handled the press.
        assertTrue(list.getChildAt(i).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        // Each adapter item is a MenuItem, and the entry is matched by its title string, so a menu
        // in another order still works.
        for(int p = 0; p < entries.getAdapter().getCount(); p++) {
            if(activity.getString(R.string.audio_context_menu_track_info)
                    .equals(((MenuItem) entries.getAdapter().getItem(p)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(p);
                return;
            }
        }
        // Fails the test when no entry has the Track info title.
        throw new AssertionError("no Track info entry");
    }

    @Test
    public void progressDialogRestoredWithoutItsItemGivesTheToast() {
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is added to tasks instead of being run, so it runs only when the test
        // runs it.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        askTrackInfo(0);
        // Lets the main thread finish handling the menu click, which leaves the background work
        // queued in tasks.
        shadowOf(Looper.getMainLooper()).idle();

        // The tags arrive and the item is let go, but the screen turns before the info is shown.
        tasks.remove(0).run();
        // Runs only the next main-looper task, so any later step that would show the info is still
        // pending when recreate comes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.recreate();
        activity = controller.get();
        host.pump();

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
