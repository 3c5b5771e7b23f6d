/*
 * Dialog that runs a calibration on the power meter, then builds a plain-text diagnostics report
 * and opens a mail chooser with it. OK shows a non-cancelable wait dialog and calls calibrate. The
 * result comes back through the KiloListener, which is registered in onStart and removed in
 * onStop. onCalibration closes both dialogs, formats the result and calls getBody. getBody gathers
 * device, configuration, phone and app details and adds a hex dump of the component's memory.
 * component must be set before the dialog starts.
 */
package com.dalnelin.qalvinble;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvivio.sramkit.Kilo;
import com.selvivio.sramkit.KiloListener;
import com.selvivio.sramkit.SramDevice;

public class DiagnosticsFragment extends DialogFragment {

    Kilo component;

    /**
     * Wait dialog shown during calibration; null whenever none is on screen.
     */
    AlertFragment progress;

    /**
     * Filled in onCalibration just before getBody reads it.
     */
    String calibrationResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.diagnostics, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        }

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ok(view);
            }
        });

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onStart() {

        component.addListener(kiloListener);

        super.onStart();
    }

    @Override
    public void onPause() {

        // The wait dialog goes before onStop: once the activity has stopped, dismissing it throws.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }

        super.onPause();
    }

    @Override
    public void onStop() {

        component.removeListener(kiloListener);

        // Same cleanup as onPause, in case a wait dialog is still set when the dialog stops.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }

        super.onStop();
    }

    public void ok(View sender) {

        progress = new AlertFragment();
        progress.setTitle("Please Wait");
        progress.setCancelable(false);
        // Shown through MainActivity.self rather than through this dialog's own fragment manager.
        MainActivity.self.showDialog(progress);

        // The result comes back later through onCalibration, not as a return value.
        component.calibrate();

    }

    KiloListener kiloListener = new KiloListener() {
        @Override
        public void onBatteryUpdated(SramDevice device) {
            DiagnosticsFragment.this.onBatteryUpdated(device);
        }

        @Override
        public void onWattsUpdated(SramDevice device, int watts) {
            DiagnosticsFragment.this.onWattsUpdated(device, watts);
        }

        @Override
        public void onTorqueUpdated(SramDevice device, float torque) {
            DiagnosticsFragment.this.onTorqueUpdated(device, torque);
        }

        @Override
        public void onRevolutionsUpdated(SramDevice device, int cadence) {
            DiagnosticsFragment.this.onRevolutionsUpdated(device, cadence);
        }

        @Override
        public void onConfigUpdated(SramDevice device) {
            DiagnosticsFragment.this.onConfigUpdated(device);
        }

        @Override
        public void onCalibration(SramDevice device, boolean success, int result) {
            DiagnosticsFragment.this.onCalibration(device, success, result);
        }

    };

    /**
     * The other component callbacks are not needed here and do nothing.
     */
    public void onBatteryUpdated(SramDevice device) {}
    public void onWattsUpdated(SramDevice device, int watts) {}
    public void onTorqueUpdated(SramDevice device, float torque) {}
    public void onRevolutionsUpdated(SramDevice device, int count) {}
    public void onConfigUpdated(SramDevice device) {}

    public void onCalibration(SramDevice device, boolean success, int result) {


        // The wait dialog and this dialog both close before the mail chooser opens.
        progress.dismiss();
        progress = null;

        dismiss();

        // The raw result is printed as-is and also divided by 32.0 for the Nm figure. A passing
        // result of 640 gives "Passed value: 640 [20.00 Nm]".
        calibrationResult = String.format("%s value: %d [%.2f Nm]", success ? "Passed" : "Failed", result, result/32.0);

        String body = getBody();

        Intent email = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array of recipient addresses.
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@example.com", ""});
        email.putExtra(Intent.EXTRA_SUBJECT, "Diagnostics");
        email.putExtra(Intent.EXTRA_TEXT, body);
        email.setType("text/plain");

        // The chooser lets the user pick which app sends the report.
        MainActivity.self.startActivity(Intent.createChooser(email, "Send mail..."));

    }

    public String getBody() {

        StringBuilder body = new StringBuilder();

        String qalvinVersion = "--";
        int qalvinBuild = 0;
        // If the package lookup fails, the report shows "--" and 0 for the app version and build.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            qalvinVersion = pInfo.versionName;
            qalvinBuild = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {}

        body.append(String.format("Power Meter ID: %s\n", component.getDevice().getName()));
        body.append(String.format("Model: %s\n", component.getModelString()));
        body.append(String.format("Hardware Version: %s\n", SramDevice.stringFromRev(component.getDevice().getSerialNumber())));
        body.append(String.format("Software Version: %d\n", component.getDevice().getVersions().getApp()));
        body.append(String.format("Battery: %f\n", component.getSuper().getBattery().getVoltage()));
        body.append(String.format("Calibration: %s\n", calibrationResult));
        body.append(String.format("AutoZero: %s\n", component.getAutoZero() ? "On" : "Off"));
        // Note the opposite mappings: a torque direction of 1 reads "Reverse", while a cadence
        // direction of 1 reads "Forward".
        body.append(String.format("Torque Direction: %s\n", component.getTorqueDirection() == 1 ? "Reverse" : "Forward"));
        body.append(String.format("Cadence Direction: %s\n", component.getDirection() == 1 ? "Forward" : "Reverse"));
        body.append(String.format("SRM Power Control: %s\n", component.getSrmMode() ? "On" : "Off"));
        body.append(String.format("Current Slope: %f\n", component.getSlope(false)));
        body.append(String.format("Factory Slope: %f\n", component.getSlope(true)));
        body.append(String.format("Mobile Platform: Android\n"));
        body.append(String.format("Mobile Manufacturer: %s\n", Build.MANUFACTURER));
        body.append(String.format("Mobile Model: %s\n", Build.MODEL));
        body.append(String.format("Mobile OS: %s\n", Build.VERSION.RELEASE));
        body.append(String.format("Qalvin BLE Version: %s\n", qalvinVersion));
        body.append(String.format("Qalvin BLE Build: %d\n", qalvinBuild));

        // Each memory byte becomes two lowercase hex digits. Negative bytes wrap, so -1 prints as
        // "ff". The builder's capacity of two characters per byte is the exact output length.
        byte[] data = component.getMemory();
        final StringBuilder stringBuilder = new StringBuilder(data.length * 2);
        for (byte byteChar : data) {
            stringBuilder.append(String.format("%02x", byteChar));
        }
        String memory = stringBuilder.toString();

        body.append(String.format("Configuration: [%s]\n", memory));

        return body.toString();
    }

}
