/*
 * Repeats one task on the main looper at a fixed interval. A single self-reposting Runnable is
 * scheduled by start and removed by stop, so at most one loop is pending at a time.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped; the screens use it to blink the
 * time label while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    /**
     * Bound to the main looper, so the task runs on the main thread whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The tick reposts itself after the task returns, so ticks are 500 ms apart plus the
            // task's own running time.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Restarts from the first tick, so a second start does not run two loops.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
