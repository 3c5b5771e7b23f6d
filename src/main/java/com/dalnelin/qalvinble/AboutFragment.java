/*
 * Shows an alert with the app's name as its title and "Version " plus the package's versionName as
 * its message; its OK button just closes it.
 */
package com.dalnelin.qalvinble;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The app's name and version.
 */
public class AboutFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays "--" when the package lookup throws, so the message then reads "Version --".
        String version = "--";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage("Version " + version)
                .setPositiveButton("OK", null)
                .create();
    }
}
