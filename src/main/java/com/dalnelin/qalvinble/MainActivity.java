/*
 * Hosts the app's single activity: on creation it reads manifest metadata to set up crash
 * reporting, the Auth0 login client and Segment analytics, asks for Bluetooth to be turned on and
 * for fine location on Android 6 and later, then installs ViewFragment as the root screen.
 * Fragments reach it through the static self field to swap screens, show dialogs, pop back to the
 * root and set a centered toolbar title. Login state lives in credentials and email: auth reuses
 * cached credentials or runs a web login, setCredentials fills both, and logout clears them. A
 * location denial finishes the activity.
 */
package com.dalnelin.qalvinble;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.jwt.JWT;
import com.auth0.android.provider.AuthCallback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.crashlytics.android.Crashlytics;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.android.integrations.firebase.FirebaseIntegration;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /**
     * requestBluetooth asks for permission under this code, and onRequestPermissionsResult checks
     * for it.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    /**
     * Built in onCreate from the client id and domain metadata, so auth must not run before
     * onCreate.
     */
    Auth0 auth0;

    /**
     * Manifest metadata; the Auth0 and analytics keys and the login scope and audience are all
     * read from it.
     */
    Bundle bundle;

    /**
     * Set in onCreate to the newest instance; fragments in this package call through it to
     * navigate, show dialogs and log in.
     */
    public static MainActivity self;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;

        // Crash reporting starts first, so it is in place before any of the setup below runs.
        Fabric.with(this, new Crashlytics());
        try {
            // GET_META_DATA is required or metaData is left null, and every key used below lives
            // there.
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            bundle = info.metaData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        auth0 = new Auth0(bundle.getString("com.auth0.client_id"), bundle.getString("com.auth0.domain"));
        client = new AuthenticationAPIClient(auth0);

        try {
            // Built inside a try, so a failure here is only printed and startup goes on.
            Analytics analytics = new Analytics.Builder(this, bundle.getString("com.segment.ApiKey"))
                    .trackApplicationLifecycleEvents() // Enable this to record certain application events automatically!
                    .recordScreenViews() // Enable this to record screen views automatically!
                    .use(FirebaseIntegration.FACTORY)
                    .build();
            // Registered as the singleton so that Analytics.with elsewhere returns this configured
            // instance.
            Analytics.setSingletonInstance(analytics);
        } catch (Exception e) {
            e.printStackTrace();
        }



        setContentView(R.layout.activity_main);

        // Asks user to enable the Bluetooth adapter if it is off
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on devices without Bluetooth, and that case also falls into the
        // enable request below.
        BluetoothAdapter adapter = manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The prompt uses request code 1 and does not block, so startup continues whatever the
            // user answers.
            startActivityForResult(enableBtIntent, 1);
        }
        // Request location permission on Android 6 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions exist only from API 23, and requestBluetooth calls
            // checkSelfPermission and requestPermissions, which Activity offers only from that
            // level.
            requestBluetooth();
        }
        // Replace without addToBackStack makes ViewFragment the root, the screen popToRoot returns
        // to.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, new ViewFragment());
        transaction.commit();
    }

    /**
     * Created from auth0 in onCreate, right after it.
     */
    AuthenticationAPIClient client;
    /**
     * Cached login result; null means logged out, and auth then starts a fresh web login.
     */
    Credentials credentials;
    /**
     * Email claim from the last ID token, cleared together with credentials on logout.
     */
    String email;

    /**
     * Calls back with credentials: cached ones synchronously on the caller's thread, otherwise
     * after a web login using the scope and audience from metadata, with the success and both
     * failure forms reposted to the UI thread so the callback can touch views.
     */
    public void auth(final AuthCallback callback) {
        if (credentials == null) {
            WebAuthProvider.init(auth0)
                    .withScope(bundle.getString("com.auth0.scope"))
                    .withAudience(bundle.getString("com.auth0.audience"))
                    .start(MainActivity.this, new AuthCallback() {
                        @Override
                        public void onSuccess(final Credentials credentials) {
                            // Stored before the callback runs, so the callback and any later auth
                            // call already see the credentials and email.
                            setCredentials(credentials);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(credentials);
                                }
                            });
                        }

                        @Override
                        public void onFailure(final AuthenticationException exception) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(exception);
                                }
                            });
                        }

                        @Override
                        public void onFailure(final Dialog dialog) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(dialog);
                                }
                            });
                        }
                    });
        } else {
            callback.onSuccess(credentials);
        }
    }

    /**
     * Clears only the in-memory login; the next auth call opens the web login again.
     */
    public void logout() {
        credentials = null;
        email = null;
    }

    /**
     * Caches the credentials, decodes the ID token as a JWT, reads its email claim and identifies
     * the user in analytics by the token's subject; the ID token must be present, since the JWT is
     * parsed from it.
     */
    void setCredentials(Credentials credentials) {
        this.credentials = credentials;
        JWT jwt = new JWT(credentials.getIdToken());
        this.email = jwt.getClaim("email").asString();
        Analytics.with(MainActivity.this).identify(jwt.getSubject());
    }

    /**
     * Last title passed to setTitle.
     */
    CharSequence title;
    /**
     * View id of the centered title TextView; setTitle finds the view by this id and reuses it
     * instead of adding another.
     */
    public static final int id_title = 31338;

    @Override
    public void setTitle(CharSequence title) {
        // An empty super title hides the toolbar's own title, so only the centered view shows
        // text.
        super.setTitle("");
        this.title = title;
        // The toolbar is found by searching the window's view tree; with no toolbar the title is
        // stored but not shown.
        Toolbar actionBar = getActionBar(getWindow().getDecorView());
        if (actionBar != null) {
            TextView mTitle = actionBar.findViewById(id_title);
            // Create the centered title view if it has not been added yet
            if (mTitle == null) {
                // Wrap-content size with CENTER gravity centers the text horizontally inside the
                // Toolbar.
                Toolbar.LayoutParams param = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
                param.gravity = Gravity.CENTER;
                mTitle = new TextView(this);
                mTitle.setTextSize(24);
                mTitle.setLayoutParams(param);
                mTitle.setBackgroundColor(Color.TRANSPARENT);
                mTitle.setId(id_title);
                actionBar.addView(mTitle);
            }
            mTitle.setText(title);
        }
    }

    /**
     * Pops all back stack fragments to the root fragment.
     */
    public void popToRoot() {
        try {
            // count is read once before popping; each inclusive pop removes that entry and every
            // entry above it.
            int count = getSupportFragmentManager().getBackStackEntryCount();
            for (int i = 0; i < count; i++) {
                int id = getSupportFragmentManager().getBackStackEntryAt(i).getId();
                getSupportFragmentManager().popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Logs the fragment's class as a show_fragment event, then replaces the content frame and
     * pushes the change onto the back stack so Back returns to the previous screen.
     */
    public void showFragment(Fragment fragment) {
        Analytics.with(MainActivity.this).track("show_fragment", new Properties().putValue("fragment_class", fragment.getClass().toString()));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * The transaction goes on the back stack under the tag dialog, so Back closes the dialog and
     * popToRoot removes it along with other entries.
     */
    public void showDialog(DialogFragment dialog) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);

        // Show the dialog.
        dialog.show(transaction, "dialog");
    }

    /**
     * Depth-first search from v for a Toolbar, checking children from last to first; v itself is
     * returned when it is a Toolbar, and null comes back when none is found, including when v is
     * not a ViewGroup.
     */
    public Toolbar getActionBar(View v) {
        Toolbar bar = null;
        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup)v;
            if (parent instanceof Toolbar) {
                return (Toolbar)parent;
            }
            for (int i = parent.getChildCount()-1; i >= 0; i--) {
                bar = getActionBar(parent.getChildAt(i));
                if (bar != null) return bar;
            }
        }
        return bar;
    }

    /**
     * Asks for fine location; nothing happens when it is already granted. When addPermission
     * reports it missing and returns false, a dialog listing the permissionsNeeded labels shows
     * first and only its OK button sends the request; when it is missing but addPermission returns
     * true, the request goes out at once.
     */
    private void requestBluetooth() {
        List<String> permissionsNeeded = new ArrayList<String>();

        final List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, android.Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add("Show Location");
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // Need Rationale
                String message = "App need access to " + permissionsNeeded.get(0);
                // With one label the message is just the prefix and that label; further labels are
                // joined with commas.
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show();
                // Returning here keeps the request from also going out without waiting for OK;
                // Cancel sends no request and the activity keeps running.
                return;
            }
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }

    /**
     * Fine location is prefilled as granted, then overwritten by the reported results. Empty
     * result arrays, as when a request is cancelled, therefore pass the check; a reported denial
     * shows a toast and finishes the activity. Other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Fill with results
                perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if (perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Bluetooth permission denied, exiting.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Adds permission to the list when it is not granted. Returns false only when it is missing
     * and shouldShowRequestPermissionRationale is false; a granted permission, or a missing one
     * with rationale flagged, returns true.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }
}
