package com.dramelix.rebotaremix;

import android.os.Handler;
import android.os.Looper;

public class BlinkController {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, 500L);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Runs the tick every 500 ms on the main looper; a second start does not add a loop.
     */
    void start() {
        if(!running) {
            running = true;
            handler.postDelayed(loop, 500L);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
