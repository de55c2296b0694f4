package com.dramelix.rebotaremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Where Audio552624 takes its own path; its other jobs run in ScreenJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ScreenHost.DeviceDialogs.class)
public class Audio552624Test {
    private ScreenHost host;

    @Before
    public void startHost() throws Exception {
        host = new ScreenHost().start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void theProgressDialogWithNothingPendingClosesWithAToast() throws Exception {
        Audio552624 activity = host.launch(Audio552624.class, null).get();

        // A device reopens a saved progress dialog in a new activity that may have no item.
        activity.showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        host.pump();

        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
