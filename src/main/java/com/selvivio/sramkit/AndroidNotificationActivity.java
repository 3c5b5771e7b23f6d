package com.selvivio.sramkit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the DFU notification: brings up the app's activity and finishes.
 */
public class AndroidNotificationActivity extends Activity {
    /** Set by AndroidSramDfuController to the activity that started the update. */
    public static Class<?> activityClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityClass != null) {
            Intent intent = new Intent(this, activityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        finish();
    }
}
