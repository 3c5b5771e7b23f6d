/*
 * Writes each message to Logcat under one tag at the matching level. It also appends the message
 * to a buffer that getLog returns and clear empties.
 */
package com.selvivio.sramkit;

import android.util.Log;

/**
 * Sends each line to android.util.Log and keeps it, in order, until clear.
 */
public class AndroidLogger extends Logger {
    private static final String TAG = "SramKit";
    private final StringBuilder log = new StringBuilder();

    @Override
    public void info(String message) {
        Log.i(TAG, message);
        keep(message);
    }

    @Override
    public void warning(String message) {
        Log.w(TAG, message);
        keep(message);
    }

    @Override
    public void error(String message) {
        Log.e(TAG, message);
        keep(message);
    }

    /**
     * Each message gets a trailing newline, so getLog gives one line per message. Here, getLog and
     * clear share one lock, so an append and a read or clear never overlap.
     */
    private synchronized void keep(String message) {
        log.append(message).append('\n');
    }

    @Override
    public synchronized String getLog() {
        return log.toString();
    }

    @Override
    public synchronized void clear() {
        log.setLength(0);
    }
}
