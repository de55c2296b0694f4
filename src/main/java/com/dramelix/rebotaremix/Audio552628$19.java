package com.dramelix.rebotaremix;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched. It dismisses dialog 3 and shows a long toast instead.
 */
final class Audio552628$19 implements Runnable {

    final Audio552628 audio;

    Audio552628$19(Audio552628 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
