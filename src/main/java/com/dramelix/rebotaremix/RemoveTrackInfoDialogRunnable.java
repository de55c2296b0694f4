package com.dramelix.rebotaremix;

import android.widget.Toast;

final class RemoveTrackInfoDialogRunnable implements Runnable {
    final Audio552625 this$0;

    RemoveTrackInfoDialogRunnable(Audio552625 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
