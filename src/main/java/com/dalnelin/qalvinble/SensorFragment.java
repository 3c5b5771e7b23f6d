/*
 * Shows live readings and controls for the Kilo component it is given: name, app version, battery,
 * power, torque and offset fill in as listener callbacks arrive. component must be set before the
 * fragment starts, since onStart reads from it, registers the listener and asks for a refresh;
 * onStop removes the listener. The buttons open the system info, settings and slope screens and
 * the diagnostics dialog with the same component, or the firmware list with its device. Zeroing
 * shows a non-cancelable wait dialog that onCalibration replaces with a passed or failed result.
 */
package com.dalnelin.qalvinble;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.selvivio.sramkit.Kilo;
import com.selvivio.sramkit.KiloListener;
import com.selvivio.sramkit.SramDevice;

public class SensorFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // In MainActivity this goes to the overridden setTitle, which draws it in the centered
        // toolbar view.
        getActivity().setTitle("Sensor");
        View view = inflater.inflate(R.layout.sensor, container, false);
        view.findViewById(R.id.calibrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCalibration(v);
            }
        });
        view.findViewById(R.id.systemInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemInfoFragment fragment = new SystemInfoFragment();
                fragment.component = component;
                MainActivity.self.showFragment(fragment);
            }
        });
        view.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsFragment fragment = new SettingsFragment();
                fragment.component = component;
                MainActivity.self.showFragment(fragment);
            }
        });
        view.findViewById(R.id.slope).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SlopeFragment fragment = new SlopeFragment();
                fragment.component = component;
                MainActivity.self.showFragment(fragment);
            }
        });
        view.findViewById(R.id.diagnostics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiagnosticsFragment fragment = new DiagnosticsFragment();
                fragment.component = component;
                // Diagnostics opens as a dialog through showDialog, not as a full screen.
                MainActivity.self.showDialog(fragment);
            }
        });
        view.findViewById(R.id.firmware).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirmwareListFragment fragment = new FirmwareListFragment();
                // The firmware list takes the component's device, not the component itself.
                fragment.device = component.getDevice();
                MainActivity.self.showFragment(fragment);
            }
        });
        return view;
    }
    /**
     * Set by whoever creates this fragment, before it starts; every handler below reads it.
     */
    Kilo component;
    /**
     * Forwards each component event to the method of the same name on this fragment.
     */
    KiloListener kiloListener = new KiloListener(){
        @Override
        public void onBatteryUpdated(SramDevice device) {
            SensorFragment.this.onBatteryUpdated(device);
        }
        @Override
        public void onWattsUpdated(SramDevice device, int watts) {
            SensorFragment.this.onWattsUpdated(device, watts);
        }
        @Override
        public void onTorqueUpdated(SramDevice device, float nm) {
            SensorFragment.this.onTorqueUpdated(device, nm);
        }
        @Override
        public void onRevolutionsUpdated(SramDevice device, int rpm) {
            SensorFragment.this.onRevolutionsUpdated(device, rpm);
        }
        @Override
        public void onConfigUpdated(SramDevice device) {
            SensorFragment.this.onConfigUpdated(device);
        }
        @Override
        public void onCalibration(SramDevice device, boolean isSuccess, int result) {
            SensorFragment.this.onCalibration(device, isSuccess, result);
        }
    };

    @Override
    public void onStart() {
        ((TextView)getView().findViewById(R.id.powerMeterID)).setText(component.getDevice().getName());
        ((TextView)getView().findViewById(R.id.softwareRevision)).setText(String.format("%d", component.getDevice().getVersions().getApp()));
        // The listener is added before refresh(false), so values the refresh reports reach the
        // views.
        component.addListener(kiloListener);
        component.refresh(false);
        super.onStart();
    }

    @Override
    public void onPause() {
        // The wait dialog goes here: once stopped, the result that closes it is no longer received,
        // and once the activity has stopped, dismissing it throws.
        if(progress != null && !progress.isCancelable()) {
            progress.dismiss();
            progress = null;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Pairs with addListener in onStart, so updates stop while the fragment is stopped.
        component.removeListener(kiloListener);
        super.onStop();
    }

    /**
     * The battery voltage value is cast to int, which truncates, and shown with a percent sign:
     * 87.9 shows as 87%.
     */
    public void onBatteryUpdated(SramDevice sramDevice) {
        ((TextView)getView().findViewById(R.id.batteryLevel)).setText(String.format("%d%%", (int)component.getSuper().getBattery().getVoltage()));
    }

    public void onWattsUpdated(SramDevice sramDevice, int watts) {
        ((TextView)getView().findViewById(R.id.watts)).setText(String.format("%d W",watts));
    }

    public void onTorqueUpdated(SramDevice sramDevice, float torqueNm) {
        // Values at or below zero show as 0.00 Nm; -0.0 also passes this test, so no minus sign
        // appears.
        if(torqueNm <= 0) {
            torqueNm = 0;
        }
        ((TextView)getView().findViewById(R.id.torque)).setText(String.format("%.2f Nm", torqueNm));
    }

    /**
     * rpm updates are accepted and not shown.
     */
    public void onRevolutionsUpdated(SramDevice sramDevice, int rpm) {}

    /**
     * Shows the offset read with getOffset(false) each time the configuration changes.
     */
    public void onConfigUpdated(SramDevice sramDevice) {
        ((TextView)getView().findViewById(R.id.offset)).setText(String.format("%d", component.getOffset(false)));
    }

    /**
     * Dialog this screen currently shows: the non-cancelable wait dialog from doCalibration or a
     * result dialog from onCalibration.
     */
    AlertFragment progress;

    /**
     * Closes the current dialog, refreshes the component and shows the result, titled Passed or
     * Failed by success. The value is divided by 32 for the torque line: result 64 shows Returned
     * value: 64 and [2.00 Nm]. The result dialog keeps the default cancelable setting, so onPause
     * leaves it open.
     */
    public void onCalibration(SramDevice sramDevice, boolean success, int result) {
        Analytics.with(MainActivity.self).track("on_calibration", new Properties().putValue("device", sramDevice.getSerialNumber()).putValue("success", success).putValue("result", result));
        if(progress != null) {
            progress.dismiss();
            progress = null;
        }
        component.refresh(false);
        String message = String.format("Returned value: %d\n[%.2f Nm]", result, 1.0*result/32);
        progress = new AlertFragment();
        progress.setTitle(success?"Passed":"Failed");
        progress.setMessage(message);
        MainActivity.self.showDialog(progress);
    }

    /**
     * The wait dialog is stored in progress before calibrate is called, so onCalibration finds and
     * replaces it; setCancelable(false) stops the user from closing it and marks it for onPause.
     */
    public void doCalibration(View sender) {
        progress = new AlertFragment();
        progress.setTitle("Please Wait");
        progress.setMessage("Zeroing");
        progress.setCancelable(false);
        MainActivity.self.showDialog(progress);
        component.calibrate();
    }
}
