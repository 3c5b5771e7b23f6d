package com.selvivio.sramkit;

import android.os.Handler;
import android.os.Looper;

/**
 * Fires on the main looper. The interval is given in seconds.
 */
public class AndroidBleTimer extends BleTimer implements Runnable {
    float interval;
    boolean repeat;
    BleTimerListener listener;
    Handler handler = new Handler(Looper.getMainLooper());

    public AndroidBleTimer(){}

    @Override
    public void start(float interval, boolean repeat, BleTimerListener listener) {
        this.interval = interval;
        this.repeat = repeat;
        this.listener = listener;
        // For example, 1.5 s becomes 1500 ms. Calling start again without stop queues a second
        // run.
        this.handler.postDelayed(this, (long) (1000 * interval));
    }

    @Override
    public void run() {
        if (listener != null)
            listener.onTimeout(this);
        // Re-posted only after the listener has run, and not if it stopped the timer.
        if (this.repeat)
            this.handler.postDelayed(this, (long) (1000 * this.interval));
    }

    @Override
    public void stop() {
        // A stop from inside onTimeout finds nothing queued yet, so run must not re-post either.
        repeat = false;
        handler.removeCallbacks(this);
    }
}
