/*
 * Unit-tests the SDK core apart from the app's screens. Advertising service data goes through an
 * AndroidBleDevice built on a plain Robolectric activity. Notification bytes go straight into a
 * KiloComponent whose listener records each report as text. The expected values come from tracing
 * the little-endian fields of each byte array.
 */
package com.selvivio.sramkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The SDK core's encodings and notification parsing, which the app's screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Builds a device whose advertisement carries the given bytes under the SRAM service UUID,
     * where parseSramData reads them.
     */
    AndroidBleDevice advertising(byte[] serviceData) {
        return new AndroidBleDevice(activity, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                Collections.singletonMap(ParcelUuid.fromString(SramDevice.SRAM_UUID), serviceData), new AndroidBleScanner(activity));
    }

    @Test
    public void encodingsReadTheirLittleEndianFields() {
        SramServiceData data = SramDevice.parseSramData(advertising(new byte[] {3, 7, 0, 0x02, 0x01, 0x34, 0x12, 0, 0, 120, 0, 0, 0}));
        assertEquals(7, data.getModelId());
        // Bytes 3 to 6 (02 01 34 12) read little-endian give 0x12340102, while the model ID comes
        // from byte 1 and the app revision from byte 9.
        assertEquals(0x12340102, data.getSerialNumber());
        assertEquals(120, data.getAppRevision());
        assertEquals(true, data.getDfuModeActive());
        assertFalse(data.getBridgeDevice());
        SramServiceData shortData = SramDevice.parseSramData(advertising(new byte[] {1, 7}));
        // A two-byte advertisement still yields the model, and the fields past its end read as 0.
        assertEquals(7, shortData.getModelId());
        assertEquals(0, shortData.getSerialNumber());

        assertEquals("B2", SramDevice.stringFromRev(0x12340102));
        assertEquals("1.2.3", SramDevice.parseSemanticVersion(0x010203));
    }

    @Test
    public void notificationsSkipTheFieldsTheirFlagsAnnounce() {
        KiloComponent component = new KiloComponent(new SramDeviceCore(advertising(new byte[0])));
        final List<String> reported = new ArrayList<>();
        component.kilo.addListener(new KiloListener() {
            public void onConfigUpdated(SramDevice d) { reported.add("config"); }
            public void onTorqueUpdated(SramDevice d, float torque) { reported.add(torque + " Nm"); }
            public void onRevolutionsUpdated(SramDevice d, int rev) { reported.add(rev + " rpm"); }
            public void onWattsUpdated(SramDevice d, int watts) { reported.add(watts + " W"); }
            public void onBatteryUpdated(SramDevice d) { reported.add("battery"); }
            public void onCalibration(SramDevice d, boolean state, int value) { reported.add(state + " " + value); }
        });
        // Flags 0x25: pedal power balance, accumulated torque and crank revolution data.
        byte[] first = {0x25, 0, (byte) 200, 0, 50, 0x10, 0, 10, 0, 0, 0};
        // From first to second the crank count goes from 10 to 11 and the event time from 0 to
        // 0x0300, which is 768/1024 s or 0.75 s, so one turn gives 60 / 0.75 = 80 rpm. The first
        // notification alone reports no cadence.
        byte[] second = {0x25, 0, (byte) 210, 0, 50, 0x10, 0, 11, 0, 0x00, 0x03};
        component.onCharacteristicRead(Kilo.CYCLING_POWER_UUID, Kilo.CYCLING_POWER_MEASUREMENT_UUID, first, false);
        component.onCharacteristicRead(Kilo.CYCLING_POWER_UUID, Kilo.CYCLING_POWER_MEASUREMENT_UUID, second, false);
        // Flags 0x0B: crank revolution data, first crank angle, then torque magnitudes 64 and 128 (1/32 Nm).
        byte[] vector = {0x0B, 1, 0, 2, 0, 90, 0, 64, 0, (byte) 128, 0};
        // The two magnitudes are 2 Nm and 4 Nm at 1/32 Nm each, and they are reported once as
        // their mean, 3.0 Nm.
        component.onCharacteristicRead(Kilo.CYCLING_POWER_UUID, Kilo.CYCLING_POWER_VECTOR_UUID, vector, false);
        // A failed read reports nothing; a failed calibration carries no offset.
        component.onCharacteristicRead(Kilo.QPM_UUID, Kilo.QPM_CONFIG_UUID, new byte[20], true);
        component.onCharacteristicRead(Kilo.CYCLING_POWER_UUID, Kilo.CYCLING_POWER_CALIBRATE_UUID, new byte[] {0x20, 0x0C, 0x04}, false);
        // No config entry appears, so the failed config read was dropped.
        assertEquals(List.of("200 W", "210 W", "80 rpm", "3.0 Nm", "false 0"), reported);
    }
}
