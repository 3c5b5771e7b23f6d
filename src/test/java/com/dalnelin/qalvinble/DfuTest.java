package com.dalnelin.qalvinble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.ProgressBar;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.FirmwareServer;
import standin.PowerMeter;

/**
 * The firmware update, run from MainActivity. Nordic's DFU service does not run under
 * Robolectric: the run plays its part with the broadcasts DfuServiceListenerHelper listens to.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuTest {
    /**
     * The meter is created with this address, and each broadcast carries it, so the faked DFU
     * events name the meter being updated.
     */
    static final String ADDRESS = "00:11:22:33:44:01";
    final PowerMeter meter = PowerMeter.create(ADDRESS, 4660);
    FirmwareServer server;
    Screen screen;

    /**
     * The server is null in a test that never calls update.
     */
    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Connects, checks the latest firmware (121, with a bootloader) and taps Update. */
    void update() throws Exception {
        server = new FirmwareServer();
        server.add(121, false, true);
        screen = MeterTest.connected(meter);
        screen.click("Firmware");
        FirmwareTest.pointAt(screen, server);
        screen.click("Check Latest");
        // Update only becomes enabled once the check has finished, so the tap waits for it.
        screen.waitFor(() -> screen.activity.findViewById(R.id.update).isEnabled());
        screen.click("Update");
    }

    /** The file the DFU service was last started with. */
    static String startedFile() {
        // getNextStartedService takes the start from Robolectric's queue, so each call returns a
        // later start, or null if there has been none since.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI).toString();
    }

    void broadcast(Intent intent) {
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS);
        LocalBroadcastManager.getInstance(screen.activity).sendBroadcast(intent);
        // Running the looper lets the receivers handle the intent before the test asserts
        // anything.
        screen.idle();
    }

    void progress(int percent) {
        broadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, percent)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
    }

    int progressBar() {
        return ((ProgressBar) screen.activity.findViewById(R.id.progressBar)).getProgress();
    }

    @Test
    public void updateFlashesTheBootloaderThenTheApplicationAndComesBack() throws Exception {
        update();
        assertEquals("Entering DFU", screen.title());
        // By then the meter has restarted into DFU mode and been connected again, which makes two
        // connections in all.
        screen.idleFor(1000);
        assertTrue(meter.dfuMode);
        assertEquals(2, meter.connections);
        assertEquals("Updating", screen.title());
        assertTrue(startedFile().endsWith("7_121_blsd.zip"));
        // Leaving and coming back keeps the running update rather than starting another.
        screen.leaveAndComeBack();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        progress(50);
        // Each package reports as part 1 of 1, yet the bar covers both packages: 50% of the
        // bootloader shows as 25 and its completion as 50. Later, 50% of the application shows as
        // 75.
        assertEquals(25, progressBar());
        progress(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(50, progressBar());

        // After the meter restarts, the application package is started as a second DFU run.
        meter.restart(true, meter.appVersion);
        screen.idle();
        assertTrue(startedFile().endsWith("7_121_app.zip"));
        progress(50);
        assertEquals(75, progressBar());
        progress(DfuBaseService.PROGRESS_COMPLETED);

        // After the final restart, the meter reports 121, and the sensor screen shows it.
        meter.restart(false, 121);
        screen.idle();
        assertEquals("Sensor", screen.title());
        assertEquals("121", screen.value(R.id.softwareRevision));
    }

    @Test
    public void anErrorShowsTheMessageAndTheMainScreen() throws Exception {
        update();
        screen.idleFor(1000);
        progress(10);
        broadcast(new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, 4096)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER));
        assertEquals("DFU Error, please try again", ShadowToast.getTextOfLatestToast());
        // After the error, the toast appears and the main screen is back.
        assertEquals("Qalvin", screen.title());
    }

    @Test
    public void aMeterFoundInDfuModeOpensTheFirmwareScreen() {
        // A meter already in DFU mode when found goes straight to the firmware screen.
        meter.dfuMode = true;
        screen = MeterTest.connected(meter);
        assertEquals("Firmware", screen.title());
        assertEquals("120", screen.value(R.id.current));
    }
}
