package com.dalnelin.qalvinble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import standin.PowerMeter;

/** The power meter jobs, run from MainActivity against stand-in meters. */
@RunWith(RobolectricTestRunner.class)
public class MeterTest {
    /** Starts the app, searches, and connects to a meter with ID 4660. */
    static Screen connected(PowerMeter meter) {
        Screen screen = Screen.start();
        screen.click("Search");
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
        PowerMeter otherModel = new PowerMeter("00:11:22:33:44:03", 4662, 0x0102, 5, false);
        PowerMeter unnamed = new PowerMeter("00:11:22:33:44:04", 0, 0x0102, 7, false);
        screen.click("Search");
        for (PowerMeter m : Arrays.asList(first, otherModel, unnamed, second, first)) m.advertise();
        screen.idle();
        assertEquals(Arrays.asList("Meter 4660", "Meter 4661"), screen.text());

        SwipeRefreshLayout refresh = screen.activity.findViewById(R.id.refresh_list);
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
        meter.pedal(40, -2f, 90);
        screen.idle();
        assertEquals("40 W", screen.value(R.id.watts));
        assertEquals("0.00 Nm", screen.value(R.id.torque));
    }
}
