package com.selvivio.sramkit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.FirmwareServer;

/** FwManager's requests, as a caller of the SDK gets it from the scanner. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAvailableTest {
    final FwManager manager = new AndroidBleScanner(Robolectric.setupActivity(Activity.class)).createFwManager();
    /** Each file's version, error and update answer that reaches the caller, in order. */
    final List<Object> answers = new ArrayList<>();

    {
        manager.addListener(new FwManagerListener() {
            public void onFile(FwFile file) {
                answers.add(file.getVersion());
            }
            public void onFinished() {}
            public void onError(String error) {
                answers.add(error);
            }
            public void onUpdateAvailable(boolean available) {
                answers.add(available);
            }
        });
    }

    /** Idles the main looper until that many answers have arrived, from the tasks' threads. */
    void waitFor(int count) throws InterruptedException {
        // Gives up after 10 s without failing by itself; any missing answer then shows up in the
        // final list comparison.
        for (long end = System.currentTimeMillis() + 10000; answers.size() < count && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            // Robolectric runs tasks posted to the main looper only when the test idles it, so the
            // results posted by the request threads reach the listener only here.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void anUpdateIsAvailableOnlyWhenTheLatestIsNewer() throws Exception {
        FirmwareServer server = new FirmwareServer();
        server.add(121, false, false);
        try {
            // The server's latest version is 121. Installed 120 gives true, 121 and 122 give
            // false, and "" fails number parsing, which arrives as onError with Java's message for
            // an empty input string.
            for (String version : new String[] {"120", "121", "122", ""}) {
                manager.requestUpdateAvailable(server.url(), (short) 7, version);
                // Waiting for one more answer before sending the next request keeps the answers in
                // request order.
                waitFor(answers.size() + 1);
            }
        } finally {
            server.stop();
        }
        assertEquals(Arrays.asList(true, false, false, "For input string: \"\""), answers);
    }

    @Test
    public void aRequestReplacedByANewOneReportsNothingWhenItFailsLater() throws Exception {
        FirmwareServer server = new FirmwareServer();
        server.add(121, false, false);
        // Backlog 1 on loopback; nothing answers a connection until failAfter accepts it, so a
        // request sent here hangs.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String slowUrl = "http://127.0.0.1:" + slow.getLocalPort();
            manager.requestList(slowUrl, (short) 7);
            // The slow list request is held open while the list request to the real server
            // replaces it, and only then is it failed with a 500; the one answer expected is the
            // file version 121 from the server's list.
            failAfter(slow, () -> manager.requestList(server.url(), (short) 7));
            waitFor(1);
            manager.requestUpdateAvailable(slowUrl, (short) 7, "120");
            // Same sequence for update-available: the server's 121 is newer than the installed
            // 120, so the replacing request answers true.
            failAfter(slow, () -> manager.requestUpdateAvailable(server.url(), (short) 7, "120"));
            waitFor(2);
        } finally {
            server.stop();
        }
        // Neither 500 added an onError entry, so the list holds only the answers of the replacing
        // requests.
        assertEquals(Arrays.asList("121", true), answers);
    }

    /** Holds the request that reached slow until the next one has replaced it, then fails it. */
    static void failAfter(ServerSocket slow, Runnable next) throws IOException {
        // accept() blocks until the older request has connected, so the replacing request is sent
        // while that older request is still open.
        try (Socket held = slow.accept()) {
            next.run();
            // The 500 is written only after next.run() has returned, so the older request fails
            // strictly after it was replaced.
            held.getOutputStream().write("HTTP/1.1 500 Server Error\r\nContent-Length: 0\r\n\r\n".getBytes());
        }
    }
}
