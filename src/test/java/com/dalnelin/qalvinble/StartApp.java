package com.dalnelin.qalvinble;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PowerMeter;

/**
 * Starts the app under Robolectric, with two stand-in power meters advertising nearby, and prints
 * what its screen shows, on the main screen and after Search. Not a test: the README runs it by
 * name, and the plain test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Screen screen = Screen.start();
        System.out.println("Title: " + screen.title());
        System.out.println("Screen: " + screen.text());
        PowerMeter first = PowerMeter.create("00:11:22:33:44:01", 4660);
        PowerMeter second = PowerMeter.create("00:11:22:33:44:02", 4661);
        screen.click("Search");
        first.advertise();
        second.advertise();
        screen.idle();
        System.out.println("After Search: " + screen.text());
    }
}
