package com.dramelix.SebastianYatraSinInternet;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread once its runnable is posted; the runnable
 * posts itself again while running is true.
 */
public class BlinkTimer {

    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    /**
     * Half a second between runs, counted from the end of each task.
     */
    final long interval = 500L;
    boolean running;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Clearing running ends the loop after the current run.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
