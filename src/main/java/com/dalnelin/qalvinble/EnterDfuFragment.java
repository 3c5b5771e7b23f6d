/*
 * Interim screen that asks the device to switch into firmware-update mode and, when the device
 * connects again, replaces itself with DfuFragment carrying the same device and firmware. onStart
 * records an analytics event, registers the listener and sends the request. onStop removes the
 * listener and drops the connection unless DFU mode became active. device and firmware must be set
 * before onStart.
 */
package com.dalnelin.qalvinble;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.selvivio.sramkit.FwFile;
import com.selvivio.sramkit.SramDevice;
import com.selvivio.sramkit.SramDeviceListener;

public class EnterDfuFragment extends Fragment {

    public SramDevice device;
    public FwFile firmware;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setTitle("Entering DFU");

        View view = inflater.inflate(R.layout.enter_dfu, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Analytics.with(MainActivity.self).track("enter_dfu", new Properties()
                .putValue("device", device.getSerialNumber())
                .putValue("firmware", firmware.getVersion()));

        device.addListener(listener);
        // The listener is added first, so the connect that follows this request is not missed.
        device.enterDfu();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaving this screen before the device reports DFU mode disconnects it rather than
        // leaving it mid-switch.
        if (!device.getSramData().getDfuModeActive()) {
            device.disconnect();
        }

        device.removeListener(listener);
    }

    private SramDeviceListener listener = new SramDeviceListener() {
        @Override
        public void onConnect(SramDevice device) {
            EnterDfuFragment.this.onConnect(device);
        }

        @Override
        public void onDisconnect(SramDevice device) {
            EnterDfuFragment.this.onDisconnect(device);
        }

        public void onLog(SramDevice device, String text) {
            EnterDfuFragment.this.onLog(device, text);
        }
    };

    public void onConnect(SramDevice device) {

        // Only a visible screen moves on, so a connect that arrives after the user has left does
        // not open the update screen.
        if (isVisible()) {

            System.out.println("EnterDfuFragment: Connect to "+device.getName());

            DfuFragment fragment = new DfuFragment();
            fragment.device = device;
            fragment.firmware = firmware;
            MainActivity ma = (MainActivity)getActivity();
            ma.showFragment(fragment);

        }

    }

    /**
     * Disconnects are ignored; only the following connect matters here.
     */
    public void onDisconnect(SramDevice device) {

    }

    public void onLog(SramDevice device, String text) {
        System.out.println("EnterDfuFragment: "+device+" "+text);
    }

}
