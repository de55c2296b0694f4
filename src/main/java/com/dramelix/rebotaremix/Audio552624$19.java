package com.dramelix.rebotaremix;

import android.widget.Toast;

final class Audio552624$19
implements Runnable {
    final Audio552624 activity;

    Audio552624$19(Audio552624 audio552624) {
        this.activity = audio552624;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
