package com.welmevel.sup.android.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every period until stopped. Starting a running timer changes
 * nothing, so start may be called from several lifecycle steps.
 */
public class RepeatingTaskTimer {

    private final Runnable task;
    private final long periodMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, periodMillis);
        }
    };

    public RepeatingTaskTimer(Runnable task, long periodMillis) {
        this.task = task;
        this.periodMillis = periodMillis;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, periodMillis);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
