package com.dalnelin.qalvinble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.ParcelUuid;
import android.support.v4.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import standin.PowerMeter;

/** What a user does with a power meter, run from MainActivity against stand-in meters. */
@RunWith(RobolectricTestRunner.class)
public class MeterTest {
    /** Starts the app, searches, and connects to a meter with ID 4660. */
    static Screen connected(PowerMeter meter) {
        Screen screen = Screen.start();
        screen.click("Search");
        // Advertises after Search has started the scan, and idle then lets the result reach the
        // list so its name can be clicked.
        meter.advertise();
        screen.idle();
        screen.click(meter.name);
        return screen;
    }

    @Test
    public void searchListsTheMetersByName() {
        Screen screen = Screen.start();
        PowerMeter first = PowerMeter.create("00:11:22:33:44:01", 4660);
        PowerMeter second = PowerMeter.create("00:11:22:33:44:02", 4661);
        // Its 5 takes the place of the 7 that shows as model PM-7 in the System Info test, and
        // this meter is left out of the list.
        PowerMeter otherModel = new PowerMeter("00:11:22:33:44:03", 4662, 0x0102, 5, false);
        // ID 0 with model 7, and also left out, as the expected list shows.
        PowerMeter unnamed = new PowerMeter("00:11:22:33:44:04", 0, 0x0102, 7, false);
        screen.click("Search");
        // first advertises twice yet gets one row, and the rows follow the order in which each
        // meter was first seen.
        for (PowerMeter m : Arrays.asList(first, otherModel, unnamed, second, first)) m.advertise();
        screen.idle();
        assertEquals(Arrays.asList("Meter 4660", "Meter 4661"), screen.text());
        assertEquals(2, ((android.widget.ListView) screen.activity.findViewById(R.id.parts_list)).getChildCount());
        // The scan asks the phone only for devices that advertise the 0xFE51 service.
        assertEquals(ParcelUuid.fromString("0000fe51-0000-1000-8000-00805f9b34fb"),
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().get(0)
                        .scanFilters().get(0).getServiceUuid());

        SwipeRefreshLayout refresh = screen.activity.findViewById(R.id.refresh_list);
        // Calls the pull-to-refresh listener directly. The refresh empties the list, and only a
        // meter that advertises again comes back.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        screen.idle();
        assertEquals(Arrays.asList(), screen.text());
        second.advertise();
        screen.idle();
        assertEquals(Arrays.asList("Meter 4661"), screen.text());
    }

    @Test
    public void connectShowsTheSensorScreenAndLiveValues() {
        PowerMeter meter = PowerMeter.create("00:11:22:33:44:01", 4660);
        Screen screen = connected(meter);
        // alerts lists every alert shown so far, so this finds the connect wait dialog even though
        // it has already closed.
        assertTrue(screen.alerts().contains("Please Wait: Connecting..."));
        assertEquals("Sensor", screen.title());
        assertEquals("Meter 4660", screen.value(R.id.powerMeterID));
        assertEquals("120", screen.value(R.id.softwareRevision));
        assertEquals("87%", screen.value(R.id.batteryLevel));
        assertEquals("0", screen.value(R.id.offset));

        meter.pedal(250, 30.5f, 90);
        screen.idle();
        assertEquals("250 W", screen.value(R.id.watts));
        assertEquals("30.50 Nm", screen.value(R.id.torque));
        // A negative torque shows as 0.00 Nm while the watts still update to 40.
        meter.pedal(40, -2f, 90);
        screen.idle();
        assertEquals("40 W", screen.value(R.id.watts));
        assertEquals("0.00 Nm", screen.value(R.id.torque));
    }

    @Test
    public void enterIdFindsTheAdvertisingMeterAndConnects() {
        PowerMeter meter = PowerMeter.create("00:11:22:33:44:01", 4660);
        Screen screen = Screen.start();
        screen.click("Enter ID");
        screen.type("4660");
        screen.dialogOk();
        // The meter advertises after the ID is entered, and the app connects once it sees the
        // matching ID, with no list click.
        meter.advertise();
        screen.idle();
        assertEquals("Sensor", screen.title());
        assertEquals("Meter 4660", screen.value(R.id.powerMeterID));
    }

    @Test
    public void calibratePassesAndShowsTheNewOffsetButFailsWhilePedalled() {
        PowerMeter meter = PowerMeter.create("00:11:22:33:44:01", 4660);
        Screen screen = connected(meter);
        screen.click("Calibrate");
        assertTrue(screen.alerts().contains("Please Wait: Zeroing"));
        // The dialog gives the result, the raw returned value and that value in Nm, and the new
        // offset also shows on the Sensor screen.
        assertEquals("Passed\nReturned value: 96\n[3.00 Nm]", screen.dialogText());
        assertEquals("96", screen.value(R.id.offset));
        screen.dialogOk();

        meter.pedal(200, 20f, 90);
        screen.click("Calibrate");
        // Calibrating while the crank is pedalled fails and returns 0.
        assertEquals("Failed\nReturned value: 0\n[0.00 Nm]", screen.dialogText());
        screen.dialogOk();

        // Leaving before the answer closes the wait dialog: the answer comes while away and is lost.
        screen.tap("Calibrate");
        screen.leaveAndComeBack();
        assertEquals("", screen.dialogText());
    }

    @Test
    public void systemInfoOfAMeterWithTheOldCharacteristics() {
        // Built with true as its last argument, unlike the other hand-built meters, and the System
        // Info list still shows each label with its value.
        PowerMeter meter = new PowerMeter("00:11:22:33:44:01", 4660, 0x0102, 7, true);
        Screen screen = connected(meter);
        screen.click("System Info");
        assertEquals("System Info", screen.title());
        assertEquals(Arrays.asList("Power Meter ID", "Meter 4660", "Model", "PM-7", "Hardware Revision", "B2",
                "Software Revision", "120", "Battery", "87%", "Auto Zero", "ON", "Zero Offset", "0"), screen.text());
    }

    @Test
    public void settingsToggleTheStoredConfigAndResetAll() {
        PowerMeter meter = PowerMeter.create("00:11:22:33:44:01", 4660);
        Screen screen = connected(meter);
        screen.click("Settings");
        // The order is auto zero, torque direction, cadence direction and SRM power control, as
        // settings reads them.
        assertEquals(Arrays.asList("ON", "FORWARD", "FORWARD", "OFF"), settings(screen));
        screen.click("Toggle Auto Zero");
        // Byte 0 holds both auto zero and SRM control: it is 0 once auto zero is off, 4 once SRM
        // control is on, and Reset All sets it back to 1.
        assertEquals(0, meter.storedConfig()[0]);
        screen.click("Toggle Torque Direction");
        // Torque direction is in byte 2 and cadence direction in byte 1, with opposite encodings:
        // reversed torque stores 1 and reversed cadence stores 0, and reset stores 0 and 1.
        assertEquals(1, meter.storedConfig()[2]);
        screen.click("Toggle Cadence Direction");
        assertEquals(0, meter.storedConfig()[1]);
        screen.click("Toggle SRM Power Control");
        assertEquals(4, meter.storedConfig()[0]);
        assertEquals(Arrays.asList("OFF", "REVERSE", "REVERSE", "ON"), settings(screen));
        // Each toggle's save has finished and left no dialog open.
        assertEquals("", screen.dialogText());

        screen.click("Reset All");
        assertEquals(Arrays.asList("ON", "FORWARD", "FORWARD", "OFF"), settings(screen));
        byte[] stored = meter.storedConfig();
        assertEquals(Arrays.asList(1, 1, 0), Arrays.asList((int) stored[0], (int) stored[1], (int) stored[2]));

        // A write the phone's stack refuses fails at once, so the next write still goes through.
        meter.refuseWrites(true);
        screen.click("Toggle Auto Zero");
        meter.refuseWrites(false);
        screen.click("Toggle Torque Direction");
        // Byte 2 was 0 after Reset All, so reading 1 shows that the write after the refused one
        // landed.
        assertEquals(1, meter.storedConfig()[2]);
        assertEquals("", screen.dialogText());

        // Leaving during a save closes its wait dialog.
        screen.tap("Toggle Auto Zero");
        screen.leaveAndComeBack();
        assertEquals("", screen.dialogText());
    }

    static java.util.List<String> settings(Screen screen) {
        return Arrays.asList(screen.value(R.id.autozero), screen.value(R.id.torqueDirection),
                screen.value(R.id.cadenceDirection), screen.value(R.id.srmMode));
    }

    /**
     * Reads the slope as a little-endian float at byte offset 8 of the stored config.
     */
    static float storedSlope(PowerMeter meter) {
        return java.nio.ByteBuffer.wrap(meter.storedConfig()).order(java.nio.ByteOrder.LITTLE_ENDIAN).getFloat(8);
    }

    @Test
    public void slopeAdjustEnterAndReset() {
        PowerMeter meter = PowerMeter.create("00:11:22:33:44:01", 4660);
        Screen screen = connected(meter);
        screen.click("Slope");
        assertEquals("20.00", screen.value(R.id.currentSlope));
        assertEquals("20.00", screen.value(R.id.factorySlope));

        screen.click("Adjust");
        for (int i = 0; i < 5; i++) screen.click("+");
        // Five presses from 20.00 give +5%, and 20 × 1.05 = 21.00 is the value that OK then
        // stores.
        assertTrue(screen.dialogText().contains("21.00 ( +5% )"));
        screen.click("OK");
        assertEquals(21f, storedSlope(meter), 0);
        assertEquals("21.00", screen.value(R.id.currentSlope));

        // The stepper stops at its maximum of 999.
        screen.click("Adjust");
        // tap, not click: the dialog text is read with no idling in between, and 1000 presses go
        // past the 999 cap.
        for (int i = 0; i < 1000; i++) screen.tap("+");
        assertTrue(screen.dialogText(), screen.dialogText().contains("( +999% )"));
        screen.click("Close");

        screen.click("Enter");
        screen.type("30");
        screen.dialogOk();
        assertEquals(25f, storedSlope(meter), 0);
        assertEquals("25.00", screen.value(R.id.currentSlope));

        screen.click("Reset");
        screen.dialogOk();
        // Reset puts the stored slope back to the factory value of 20.
        assertEquals(20f, storedSlope(meter), 0);
        assertEquals("20.00", screen.value(R.id.currentSlope));

        // Leaving during a save closes its wait dialog.
        screen.click("Adjust");
        screen.tap("OK");
        screen.leaveAndComeBack();
        assertEquals("", screen.dialogText());
    }

    @Test
    public void diagnosticsCalibratesAndMailsTheReport() {
        PowerMeter meter = PowerMeter.create("00:11:22:33:44:01", 4660);
        Screen screen = connected(meter);
        StringBuilder hex = new StringBuilder();
        // The expected configuration text is the stored bytes as two-digit lowercase hex, built
        // before any button is pressed.
        for (byte b : meter.storedConfig()) hex.append(String.format("%02x", b));
        screen.click("Diagnostics");
        screen.click("Send Report");
        // Send Report starts a chooser, and the report text is the EXTRA_TEXT of the intent it
        // wraps.
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        String body = chooser.<android.content.Intent>getParcelableExtra(android.content.Intent.EXTRA_INTENT)
                .getStringExtra(android.content.Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Power Meter ID: Meter 4660\nModel: PM-7\nHardware Version: B2\n"));
        // The report runs a calibration, so the same passed result of 96 as in the calibration
        // test appears in it.
        assertTrue(body, body.contains("Calibration: Passed value: 96 [3.00 Nm]\n"));
        assertTrue(body, body.contains("Configuration: [" + hex + "]"));

        // Leaving during its calibration closes the wait dialog.
        screen.click("Diagnostics");
        screen.tap("Send Report");
        screen.leaveAndComeBack();
        // Only the wait dialog is ruled out here, unlike the other leave-and-return checks, which
        // expect no dialog at all.
        assertFalse(screen.dialogText().startsWith("Please Wait"));
    }

    @Test
    public void aDroppedLinkShowsDisconnectedAndTheMainScreen() {
        PowerMeter meter = PowerMeter.create("00:11:22:33:44:01", 4660);
        Screen screen = connected(meter);
        // Once the link drops, the app toasts Disconnected and goes back to the main screen, whose
        // views no longer include Calibrate.
        meter.dropLink();
        screen.idle();
        assertEquals("Disconnected", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("Qalvin", screen.title());
        assertFalse(screen.text().contains("Calibrate"));
    }
}
