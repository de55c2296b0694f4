/*
 * Removes the getting-track-info dialog from audio and shows a long toast saying the track info
 * could not be got.
 */
package com.dramelix.rebotaremix;

import android.widget.Toast;

final class RemoveTrackInfoDialogRunnable implements Runnable {
    final Audio552625 audio;

    RemoveTrackInfoDialogRunnable(Audio552625 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio552625.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
