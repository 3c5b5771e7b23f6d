package com.selvivio.sramkit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.FirmwareServer;

/** FwManager.requestUpdateAvailable, as a caller of the SDK gets it from the scanner. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAvailableTest {
    @Test
    public void anUpdateIsAvailableOnlyWhenTheLatestIsNewer() throws Exception {
        FirmwareServer server = new FirmwareServer();
        server.add(121, false, false);
        FwManager manager = new AndroidBleScanner(Robolectric.setupActivity(Activity.class)).createFwManager();
        final List<Boolean> answers = new ArrayList<>();
        manager.addListener(new FwManagerListener() {
            public void onFile(FwFile file) {}
            public void onFinished() {}
            public void onError(String error) {}
            public void onUpdateAvailable(boolean available) {
                answers.add(available);
            }
        });
        try {
            for (String version : new String[] {"120", "121", "122"}) {
                int before = answers.size();
                manager.requestUpdateAvailable(server.url(), (short) 7, version);
                for (long end = System.currentTimeMillis() + 10000; answers.size() == before && System.currentTimeMillis() < end; ) {
                    Thread.sleep(10);
                    ShadowLooper.idleMainLooper();
                }
            }
        } finally {
            server.stop();
        }
        assertEquals(Arrays.asList(true, false, false), answers);
    }
}
