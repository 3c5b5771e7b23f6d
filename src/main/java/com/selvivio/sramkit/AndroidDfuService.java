package com.selvivio.sramkit;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that AndroidSramDfuController starts. Its notification opens
 * AndroidNotificationActivity.
 */
public class AndroidDfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return AndroidNotificationActivity.class;
    }
}
