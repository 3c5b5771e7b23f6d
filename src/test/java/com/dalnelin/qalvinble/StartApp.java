package com.dalnelin.qalvinble;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints what its main screen shows. Not a test: the README
 * runs it by name, and the plain test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Screen screen = Screen.start();
        System.out.println("Title: " + screen.title());
        System.out.println("Screen: " + screen.text());
    }
}
