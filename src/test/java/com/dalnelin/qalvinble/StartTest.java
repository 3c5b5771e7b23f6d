/*
 * Tests app start-up: the main screen and its buttons, a refused location permission, the About
 * dialog, and an empty Enter ID entry. Most tests start through Screen.start, which grants the
 * permission. The refusal test builds MainActivity itself so that it can deny the permission
 * first.
 */
package com.dalnelin.qalvinble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsToTheMainScreen() {
        Screen screen = Screen.start();
        assertEquals("Qalvin", screen.title());
        assertTrue(screen.text().containsAll(java.util.Arrays.asList("Search", "Enter ID", "About")));
    }

    @Test
    public void deniedLocationPermissionCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // Denied before the activity is built, so start-up shows the rationale dialog first.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // The rationale dialog comes first; its OK asks for the permission.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        // Answers the recorded request as the system would, with the same permissions and a
        // denial.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(124, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Bluetooth permission denied, exiting.", ShadowToast.getTextOfLatestToast());
        // A denial toasts the reason and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutOpens() {
        Screen screen = Screen.start();
        screen.click("About");
        assertTrue(screen.dialogText().contains("Version 1.0"));
    }

    @Test
    public void enterIdRefusesAnEmptyEntry() {
        Screen screen = Screen.start();
        screen.click("Enter ID");
        // Pressing OK with the field left empty only toasts, and the title shows the app stays on
        // the main screen.
        screen.dialogOk();
        assertEquals("Please enter a number", ShadowToast.getTextOfLatestToast());
        assertEquals("Qalvin", screen.title());
    }
}
