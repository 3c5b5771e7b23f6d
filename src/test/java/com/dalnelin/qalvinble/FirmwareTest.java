package com.dalnelin.qalvinble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.auth0.android.provider.WebAuthProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.FirmwareServer;
import standin.PowerMeter;

/** The Firmware screen's checks, run from MainActivity against the stand-in server and meter. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    FirmwareServer server;
    Screen screen;

    @Before
    public void firmwareScreen() throws Exception {
        server = new FirmwareServer();
        // From these three entries the tests expect Check Latest to show 121 and a signed-in Check
        // Beta to show 130.
        server.add(120, false, false);
        server.add(121, false, true);
        server.add(130, true, false);
        WebAuthProvider.setAccount(null, null);
        screen = MeterTest.connected(PowerMeter.create("00:11:22:33:44:01", 4660));
        screen.click("Firmware");
        // Must come after the Firmware click: the fragment exists only once it is shown, and
        // before that findFragmentById has nothing to return for the cast.
        pointAt(screen, server);
    }

    /** Points the Firmware screen's server setting at the stand-in server. */
    static void pointAt(Screen screen, FirmwareServer server) {
        ((FirmwareListFragment) screen.activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).FIRMWARE_SERVER_URL = server.url();
    }

    @After
    public void stopServer() {
        // Stops whichever server the field holds at the end, so a test that swaps in a new server
        // has that one stopped here.
        server.stop();
    }

    /** Taps a check and waits until its wait dialog is gone. */
    void check(String button) {
        screen.click(button);
        // The check answers off the main thread, so this polls the looper until the wait dialog is
        // gone and fails after ten seconds.
        screen.waitFor(() -> !screen.dialogText().startsWith("Please Wait"));
    }

    boolean signedIn() {
        View email = screen.activity.findViewById(R.id.email);
        // Each call also asserts that the email, the logged-in label and the Logout button agree,
        // so a half-updated sign-in state fails here.
        assertEquals(email.getVisibility(), screen.activity.findViewById(R.id.loggedIn).getVisibility());
        assertEquals(email.getVisibility() == View.VISIBLE, screen.activity.findViewById(R.id.logout).isEnabled());
        return email.getVisibility() == View.VISIBLE;
    }

    boolean updateEnabled() {
        return screen.activity.findViewById(R.id.update).isEnabled();
    }

    @Test
    public void showsTheCurrentVersionSignedOut() {
        assertEquals("Firmware", screen.title());
        assertEquals("120", screen.value(R.id.current));
        assertFalse(updateEnabled());
        assertFalse(signedIn());
    }

    @Test
    public void checkLatestShowsTheNewestStableVersion() {
        check("Check Latest");
        assertTrue(screen.alerts().toString(), screen.alerts().contains("Please Wait: "));
        assertEquals("121", screen.value(R.id.latest));
        assertTrue(updateEnabled());
    }

    @Test
    public void checkBetaSignsInAndShowsTheBetaThenLogoutGoesBackToStable() {
        WebAuthProvider.setAccount("rider-1", "rider@example.com");
        check("Check Beta");
        assertTrue(signedIn());
        assertEquals("rider@example.com", screen.value(R.id.email));
        assertEquals("130", screen.value(R.id.latest));

        screen.click("Logout");
        assertFalse(signedIn());
        check("Check Latest");
        assertEquals("121", screen.value(R.id.latest));
    }

    @Test
    public void checkBetaWithNoAccountToastsTheFailure() {
        // No account was set, so the sign-in fails and the exception's text, its class name and
        // then its message, is toasted.
        screen.click("Check Beta");
        assertEquals("com.auth0.android.authentication.AuthenticationException: No account signed in",
                ShadowToast.getTextOfLatestToast());
        assertFalse(signedIn());
        assertEquals("", screen.value(R.id.latest));
    }

    @Test
    public void leavingDuringACheckClosesItsWaitDialog() {
        // tap gives the check no time to answer before the app goes to the background.
        screen.tap("Check Latest");
        screen.leaveAndComeBack();
        assertEquals("", screen.dialogText());
    }

    @Test
    public void aServerDownOrWithoutPackagesToastsTheErrorAndKeepsTheScreen() throws Exception {
        check("Check Latest");
        server.stop();
        // This check finds the server stopped, and the 121 from the first check stays shown.
        check("Check Latest");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));
        assertEquals("121", screen.value(R.id.latest));
        // This check kept no file, so there is nothing to update with.
        assertFalse(updateEnabled());

        // A fresh server with no packages added, so the check reaches it but gets no firmware.
        server = new FirmwareServer();
        pointAt(screen, server);
        check("Check Latest");
        assertEquals("No firmware available", ShadowToast.getTextOfLatestToast());
        assertEquals("121", screen.value(R.id.latest));
    }
}
