/*
 * Repeats a caller's Runnable on the main thread: cycle runs it and then reposts itself, and the
 * running flag keeps start from queueing a second cycle.
 */
package com.quavalin.blckpnklyric;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). Starting twice
 * keeps a single cycle.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The delay counts from the end of each tick, so a slow tick stretches the period.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(cycle);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(cycle);
    }
}
