/*
 * Checks three services an AndroidBleScanner built on a Robolectric activity hands out: a key
 * manager that keeps one key per short and int pair in an encrypted app file, a timer driven by
 * the main looper, and a log. Each test gets a fresh activity and scanner from the field
 * initializers.
 */
package com.selvivio.sramkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.Arrays;

import standin.AndroidKeyStoreProvider;

/** The services a caller gets from AndroidBleScanner: key store, timer and log. */
@RunWith(RobolectricTestRunner.class)
public class ScannerServicesTest {
    final Activity activity = Robolectric.setupActivity(Activity.class);
    final AndroidBleScanner scanner = new AndroidBleScanner(activity);

    @Test
    public void keysAreSavedEncryptedLoadedPerSerialAndDeleted() throws Exception {
        AndroidKeyStoreProvider.register();
        KsManager keys = scanner.createKsManager();
        byte[] first = "first device key".getBytes();
        byte[] second = "second device key".getBytes();
        keys.saveDeviceKey((short) 7, 100, first);
        keys.saveDeviceKey((short) 7, 101, second);

        assertArrayEquals(first, keys.loadDeviceKey((short) 7, 100));
        assertArrayEquals(second, keys.loadDeviceKey((short) 7, 101));
        // The key for (7, 100) is stored in the activity's files directory under the name
        // 7_100_key, so reading that file shows exactly what was written to disk.
        byte[] onDisk = Files.readAllBytes(activity.getFileStreamPath("7_100_key").toPath());
        assertFalse(new String(onDisk, "ISO-8859-1").contains("first device key"));
        assertEquals(256, onDisk.length);

        keys.deleteDeviceKey((short) 7, 100);
        // A deleted key and a key that was never saved both load as an empty array rather than
        // null or an exception, and deleting serial 100 leaves serial 101 loadable.
        assertArrayEquals(new byte[0], keys.loadDeviceKey((short) 7, 100));
        assertArrayEquals(new byte[0], keys.loadDeviceKey((short) 7, 999));
        assertArrayEquals(second, keys.loadDeviceKey((short) 7, 101));
    }

    /**
     * Counts timeouts so each check can compare how often a timer fired.
     */
    static class Count extends BleTimerListener {
        int fired;

        @Override
        public void onTimeout(BleTimer t) {
            fired++;
        }
    }

    @Test
    public void timerFiresOnceOrEachIntervalUntilStopped() {
        Count once = new Count();
        // The interval is in seconds, so the timer is due at 500 ms: idling 499 ms must not fire
        // it, and a further 2 s fires it exactly once because it does not repeat.
        scanner.createTimer().start(0.5f, false, once);
        ShadowLooper.idleMainLooper(499, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0, once.fired);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, once.fired);

        Count repeating = new Count();
        BleTimer timer = scanner.createTimer();
        timer.start(1f, true, repeating);
        // A repeating 1 s timer idled for 3 s fires at 1, 2 and 3 s; after stop(), another 3 s
        // adds nothing.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(3, repeating.fired);
        timer.stop();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(3, repeating.fired);

        // A listener that stops the timer in its own callback ends it.
        Count stoppedInside = new Count() {
            @Override
            public void onTimeout(BleTimer t) {
                super.onTimeout(t);
                t.stop();
            }
        };
        // A single firing in 3 s shows that stop() called inside onTimeout keeps the repeat from
        // running again.
        scanner.createTimer().start(1f, true, stoppedInside);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, stoppedInside.fired);
    }

    @Test
    public void logKeepsLinesInOrderUntilCleared() {
        Logger log = scanner.getLogger();
        // Clearing first means the check does not depend on anything the scanner logged before.
        log.clear();
        log.info("one");
        log.warning("two");
        log.error("three");
        // info, warning and error each add one line in call order with no prefix; split drops a
        // trailing empty piece, so a final newline after "three" would still pass.
        assertEquals(Arrays.asList("one", "two", "three"), Arrays.asList(log.getLog().split("\n")));
        log.clear();
        // A cleared log reads as an empty string, not null.
        assertEquals("", log.getLog());
    }
}
