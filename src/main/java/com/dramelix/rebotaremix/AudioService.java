package com.dramelix.rebotaremix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {
    /**
     * Sent by name in the STATE_CHANGED broadcast.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        ServiceBinder binder = new ServiceBinder(this);

        return binder;
    }
}
