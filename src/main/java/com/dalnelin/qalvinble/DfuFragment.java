/*
 * Screen shown while firmware is written to a device. It starts the update once through a
 * controller, draws progress on a bar, and pops the back stack when the update ends. The device
 * and DFU listener objects only forward into this fragment's own methods. A connect event ends the
 * update: the controller is stopped and, if the screen is in the foreground, the back stack is
 * popped down to its first entry. An error shows a toast and pops everything. While paused, that
 * toast and navigation wait in message for onResume. device and firmware must be set before
 * onStart.
 */
package com.dalnelin.qalvinble;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.selvivio.sramkit.FwFile;
import com.selvivio.sramkit.SramDevice;
import com.selvivio.sramkit.SramDeviceListener;
import com.selvivio.sramkit.SramDfuController;
import com.selvivio.sramkit.SramDfuListener;

public class DfuFragment extends Fragment {

    public SramDevice device;
    public FwFile firmware;

    /**
     * Activity cached in onStart and used as the context for toasts.
     */
    MainActivity main;

    SramDfuController controller;

    /**
     * True between onPause and onResume. While it is set, toasts and back stack changes are put
     * off until onResume.
     */
    boolean paused;
    /**
     * Error text waiting to be shown; non-null only while an error that came in during a pause is
     * still pending.
     */
    String message;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setTitle("Updating");

        View view = inflater.inflate(R.layout.dfu, container, false);

        ProgressBar progress = view.findViewById(R.id.progressBar);
        progress.setMax(100);
        progress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progress.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        main = (MainActivity)getActivity();

        // Registered on every start and removed in onStop, so connect events reach this screen
        // only while it is started.
        device.addListener(listener);
        // Only the first start begins the update. A start after the app comes back keeps it.
        if (controller == null) {
            controller = device.startDfu(firmware, dfuListener);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;

        if (message != null) {

            Toast toast = Toast.makeText(main, message, Toast.LENGTH_SHORT);
            toast.show();

            message = null;
            returnToRoot();

        } else {
            // With no pending error, a controller that is no longer running means the update ended
            // while the screen was away, so the screen is left now.
            if (!controller.inProgress()) {
                returnToMainActivity();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        device.removeListener(listener);
    }

    private final SramDeviceListener listener = new SramDeviceListener() {
        @Override
        public void onConnect(SramDevice device) {
            DfuFragment.this.onConnect(device);
        }

        @Override
        public void onDisconnect(SramDevice device) {
            DfuFragment.this.onDisconnect(device);
        }

        public void onLog(SramDevice device, String text) {
            DfuFragment.this.onLog(device, text);
        }
    };

    private final SramDfuListener dfuListener = new SramDfuListener() {
        @Override
        public void onProgress(SramDevice device, int image, int images, int progress) {
            DfuFragment.this.onProgress(device, image, images, progress);
        }

        @Override
        public void onSuccess(SramDevice device) {
            DfuFragment.this.onSuccess(device);
        }

        @Override
        public void onError(SramDevice device, String text) {
            DfuFragment.this.onError(device, text);
        }

        public void onLog(SramDevice device, String text) {
            DfuFragment.this.onLog(device, text);
        }
    };

    public void onConnect(SramDevice device) {

        // A connect event is taken as the end of the update. If the screen is paused, navigation
        // is left to onResume, which checks inProgress.
        controller.stop();

        if (!paused) {
            returnToMainActivity();
        }

    }

    public void onDisconnect(SramDevice device) {

    }

    public void onLog(SramDevice device, String text) {
        System.out.println(text);
    }

    public void onProgress(SramDevice device, int image, int images, int progress) {

        View view = getView();
        if (view != null) {
            ProgressBar progressBar = view.findViewById(R.id.progressBar);
            // Overall percent across all images, in integer arithmetic. With 2 images, image 1 and
            // progress 50: 1 * 100 / 2 + 50 / 2 = 50 + 25 = 75.
            progressBar.setProgress(image*100/images + progress/images);
        }

    }

    public void onSuccess(SramDevice device) {

        // Success only logs and tracks the event; leaving the screen happens through onConnect.
        System.out.println("onSuccess");

        //do not display toast here

        Analytics.with(MainActivity.self)
                .track("dfu_success", new Properties()
                    .putValue("device", device.getSerialNumber())
                    .putValue("firmware", firmware.getVersion()));


    }

    public void onError(SramDevice device, String text) {

        System.out.println("onError:"+text);
        Analytics.with(MainActivity.self)
                .track("dfu_error", new Properties()
                        .putValue("device", device.getSerialNumber())
                        .putValue("firmware", firmware.getVersion()));

        // Set before the pause check, so a paused screen keeps the text for onResume to show.
        message = "DFU Error, please try again";

        controller.stop();

        if (!paused) {

            Toast toast = Toast.makeText(main, message, Toast.LENGTH_SHORT);
            toast.show();

            message = null;
            returnToRoot();
        }

    }

    /**
     * Pops one entry fewer than the stack holds, keeping the first entry. With 4 entries it pops
     * 3.
     */
    private void returnToMainActivity() {
        /*
         * Return to FragmentActivity
         */
        FragmentManager fm = getActivity().getSupportFragmentManager();
        int backStackEntrySize = fm.getBackStackEntryCount();
        for (int i = 1; i < backStackEntrySize; i++) {
            fm.popBackStack();
        }
    }

    /**
     * Pops every back stack entry, unlike returnToMainActivity, which keeps the first.
     */
    private void returnToRoot() {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        int backStackEntrySize = fm.getBackStackEntryCount();
        for (int i = 0; i < backStackEntrySize; i++) {
            fm.popBackStack();
        }

    }

}
