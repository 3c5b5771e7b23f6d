/*
 * Screen that shows the device's app firmware version, asks a firmware server for the newest file,
 * and starts the update flow. Check runs the request with the token overwritten. Check Beta first
 * logs in through MainActivity.auth and sends the access token. Each request clears the kept file,
 * disables Update and shows a wait dialog. The manager listener, registered in onStart and removed
 * in onStop, keeps the first file and cancels the request. onFinished then shows that file's
 * version, enables Update and closes the dialog. Update opens EnterDfuFragment with the kept file.
 * device must be set before the view is created.
 */
package com.dalnelin.qalvinble;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.provider.AuthCallback;
import com.auth0.android.result.Credentials;
import com.selvivio.sramkit.FwFile;
import com.selvivio.sramkit.FwManager;
import com.selvivio.sramkit.FwManagerListener;
import com.selvivio.sramkit.ModelIds;
import com.selvivio.sramkit.SramDevice;

public class FirmwareListFragment extends Fragment {

    SramDevice device;
    FwManager manager;
    /**
     * First file from the latest request; Update uses it.
     */
    FwFile firmware;

    /**
     * Wait dialog during a request; null whenever none is on screen.
     */
    AlertFragment progress;

    String FIRMWARE_SERVER_URL = "https://firmware.example";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setTitle("Firmware");

        // A new manager is created each time the view is created, with a limit of 1 set on it.
        manager = device.getBleDevice().getScanner().createFwManager();
        manager.setLimit(1);

        View view = inflater.inflate(R.layout.firmware_list, container, false);

        TextView current = view.findViewById(R.id.current);
        current.setText(String.format("%d", device.getVersions().getApp()));

        // Disabled until a request delivers a file.
        view.findViewById(R.id.update).setEnabled(false);

        view.findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                checkForLatest();
            }
        });

        view.findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnterDfuFragment fragment = new EnterDfuFragment();
                // Update is only enabled after onFinished has kept a file, so a file is available
                // when this runs.
                fragment.firmware = firmware;
                fragment.device = device;
                MainActivity.self.showFragment(fragment);
            }
        });

        view.findViewById(R.id.checkBeta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForBeta();
            }
        });

        view.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        return view;
    }

    @Override
    public void onStart() {

        manager.addListener(managerListener);

        // Brings the logged-in area up to date with MainActivity.self.email each time the screen
        // starts.
        updateEmail();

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

        manager.removeListener(managerListener);

        if (progress != null) {
            progress.dismiss();
            progress = null;
        }

        super.onStop();
    }

    public void checkForLatest() {

        // Overwrites any access token a beta check set, then runs the same request as the beta
        // path.
        manager.setAuthToken("");
        checkFirmware();
    }

    public void checkFirmware() {

        // Cleared first, so that onFile keeps the first file of this request and not one from an
        // earlier check. Update waits for that file.
        firmware = null;
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.update).setEnabled(false);
        }
        // The request is sent before the wait dialog is shown. Its results come back through
        // managerListener.
        manager.requestList(FIRMWARE_SERVER_URL, ModelIds.DZERO);

        // Dismissed in onFinished or in onPause, whichever comes first.
        progress = new AlertFragment();
        progress.setTitle("Please Wait");
        progress.setCancelable(false);
        MainActivity.self.showDialog(progress);

    }

    public void logout() {

        MainActivity.self.logout();
        // Refreshes the email area after logout, based on whatever MainActivity.self.email now
        // holds.
        updateEmail();

    }

    public void checkForBeta() {

        MainActivity.self.auth(new AuthCallback() {

            @Override
            public void onSuccess(Credentials credentials) {
                onAuthSuccess(credentials);
            }

            @Override
            public void onFailure(Dialog dialog) {
                onAuthFailure(null);
            }

            @Override
            public void onFailure(AuthenticationException exception) {
                onAuthFailure(exception);
            }
        });

    }

    public void onAuthSuccess(Credentials credentials) {

        // The credentials are stored on the activity and the access token is handed to the
        // manager, so the following request carries it.
        MainActivity.self.setCredentials(credentials);

        manager.setAuthToken(credentials.getAccessToken());
        updateEmail();

        checkFirmware();

    }

    public void updateEmail() {

        View view = getView();

        if (view != null) {

            if (MainActivity.self.email != null) {

                view.findViewById(R.id.logout).setEnabled(true);

                view.findViewById(R.id.loggedIn).setVisibility(View.VISIBLE);

                ((TextView)view.findViewById(R.id.email)).setText(MainActivity.self.email);
                view.findViewById(R.id.email).setVisibility(View.VISIBLE);

            } else {

                view.findViewById(R.id.logout).setEnabled(false);

                view.findViewById(R.id.loggedIn).setVisibility(View.INVISIBLE);

                view.findViewById(R.id.email).setVisibility(View.INVISIBLE);

            }

        }

    }

    public void onAuthFailure(AuthenticationException error) {

        // error is null when the login dialog itself failed
        String text = error != null ? error.toString() : "Authentication failed";

        device.log(text);

        // A failed login also runs logout, which refreshes the email area.
        logout();

        Toast toast = Toast.makeText(MainActivity.self, text, Toast.LENGTH_SHORT);
        toast.show();

    }

    FwManagerListener managerListener = new FwManagerListener() {

        @Override
        public void onFile(FwFile file) {

            FirmwareListFragment.this.onFile(file);
        }

        @Override
        public void onError(String text) {

            FirmwareListFragment.this.onError(text);
        }

        @Override
        public void onFinished() {

            FirmwareListFragment.this.onFinished();
        }

        @Override
        public void onUpdateAvailable(boolean available) {

            FirmwareListFragment.this.onUpdateAvailable(available);
        }
    };

    public void onFile(FwFile file) {

        if (firmware == null) {
            firmware = file;
            // Once one file is kept, the rest of the request is cancelled.
            manager.cancel();
        }

    }

    public void onError(String text) {

        // Errors are logged and shown, but the wait dialog is left for onFinished or onPause to
        // close.
        device.log(text);

        Toast toast = Toast.makeText(MainActivity.self, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void onFinished() {

        // If no file arrived, the latest label keeps its previous state and Update stays disabled.
        if (firmware != null) {

            View view = getView();
            if (view != null) {
                ((TextView) view.findViewById(R.id.latest)).setText(firmware.getVersion());
                view.findViewById(R.id.update).setEnabled(true);
            }

        }

        if (progress != null) {
            progress.dismiss();
            progress = null;
        }

    }

    /**
     * Update availability is not used by this screen.
     */
    public void onUpdateAvailable(boolean available) {
    }

}
