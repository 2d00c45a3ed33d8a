package com.GalleRo.KillshotEminemSong;

import android.os.Handler;

/**
 * Runs an action every interval while running. The owner starts it by posting task with the
 * interval and setting running, and stops it by removing task and clearing running.
 */
public class BlinkTimer {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    public BlinkTimer(final Runnable action) {
        this.task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (BlinkTimer.this.running) {
                    BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.interval);
                }
            }
        };
    }
}
