package com.dordarix.jefactorymp3;

import android.os.Handler;

/**
 * Runs a task every interval on the thread that created it, from the first post of runnable until
 * its callbacks are removed; the owner posts and removes runnable and keeps running in step.
 */
final class PeriodicRunner {
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable runnable;

    PeriodicRunner(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, interval);
            }
        };
    }
}
