/*
 * Fetches firmware listings and latest-version details from a server on background AsyncTasks and
 * passes the results to registered listeners on the UI thread. requestList starts a
 * FirmwareListTask. That task reads a JSON list, downloads each entry's zip to a temp file and
 * extracts the app and bootloader files. It then copies them under per-version names and reports
 * each entry as an FwFile. requestUpdateAvailable starts a FirmwareUpdateAvailableTask, which
 * compares the server's latest version with a given one. Only one task is held at a time, so
 * starting a request cancels the previous one. The task and the manager callbacks share
 * firmwareCount and progress, so onFinished fires once every listed entry has produced a file or
 * an error.
 */
package com.selvivio.sramkit;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidFwManager extends FwManager {
    /**
     * Number of entries the current list task will report. The task sets it before downloading,
     * and the callbacks compare progress against it to decide when the list is done.
     */
    int firmwareCount;
    /**
     * Entries reported so far through onFile or onError; reset at each list request.
     */
    int progress;

    /**
     * Every callback goes to each listener in registration order; addListener keeps this list free
     * of duplicates.
     */
    private ArrayList<FwManagerListener> listeners = new ArrayList<>();
    private String authToken;
    /**
     * Maximum number of list entries to download; zero or a negative value means all entries.
     */
    private int limit;

    /**
     * The running task, or null when none is running. cancel uses it, and completion callbacks
     * clear it.
     */
    AsyncTask task;

    Activity activity;
    Logger logger;

    public AndroidFwManager(Activity activity, Logger logger) {
        this.activity = activity;
        this.logger   = logger;
    }

    @Override
    public void addListener(FwManagerListener listener) {
        // Adding the same listener twice still delivers each callback to it only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(FwManagerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void requestList(String server, short modelId) {
        // Both counters start at zero until the task sets firmwareCount. If the list fetch itself
        // fails, that single error gives progress 1 >= 0 and finishes the request.
        firmwareCount = 0;
        progress      = 0;

        // cancel also sends onFinished for the previous request, so listeners see a finish before
        // any result of the new one.
        if (task != null) {
            cancel();
        }
        // execute runs doInBackground off the UI thread; results come back only through
        // runOnUiThread posts.
        task = (new FirmwareListTask(activity, this, server, modelId)).execute();
    }

    @Override
    public void requestUpdateAvailable(String server, short modelId, String firmwareVersion) {
        // The counters are not reset here because the update check reports through
        // onUpdateAvailable rather than onFile.
        if (task != null) {
            cancel();
        }
        task = (new FirmwareUpdateAvailableTask(activity, this, server, modelId, firmwareVersion)).execute();
    }

    /**
     * Runs on the UI thread once per listed entry. An entry whose getUrl is null still counts
     * toward progress but is not passed on. Example: with firmwareCount 3, the third report makes
     * progress 3, which clears the task and fires onFinished.
     */
    public void onFile(FwFile firmware) {
        progress += 1;
        if (firmware.getUrl() != null) {
            for (FwManagerListener listener : listeners) {
                listener.onFile(firmware);
            }
        }

        if (progress >= firmwareCount) {
            task = null;
            for (FwManagerListener listener : listeners) {
                listener.onFinished();
            }
        }
    }

    public void onUpdateAvailable(boolean update) {
        task = null;

        for (FwManagerListener listener : listeners) {
            listener.onUpdateAvailable(update);
        }
    }

    /**
     * An error counts toward progress just like a file, so one failing entry does not stop the
     * request from finishing. Example: firmwareCount 2 with one file and one error still reaches
     * 2.
     */
    public void onError(Exception e) {
        progress += 1;

        for (FwManagerListener listener : listeners) {
            listener.onError(e.getLocalizedMessage());
        }

        if (progress >= firmwareCount) {
            task = null;
            for (FwManagerListener listener : listeners) {
                listener.onFinished();
            }
        }
    }

    @Override
    public void setAuthToken(String token) {
        authToken = token;
    }

    @Override
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * cancel(true) interrupts the background work. Results the cancelled task has already posted
     * are dropped by its isCancelled checks. onFinished is sent even when no task was running.
     */
    @Override
    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }

        for (FwManagerListener listener : listeners) {
            listener.onFinished();
        }
    }

    /**
     * Does nothing when no logger was given.
     */
    public void log(String message) {
        if (logger != null) {
            logger.info("FwManager:" + message);
        }
    }

    /**
     * Background worker for requestList. All its results reach the manager through UI-thread posts
     * and the isCancelled-guarded onFile and onError below.
     */
    private class FirmwareListTask extends AsyncTask<String, Void, String> {
        Activity activity;
        AndroidFwManager manager;
        String server;
        short modelId;

        FirmwareListTask(Activity activity, AndroidFwManager manager, String server, short modelId) {
            this.activity = activity;
            this.manager  = manager;
            this.server   = server;
            this.modelId  = modelId;
        }

        /**
         * Always returns null. Each listed entry ends in exactly one onFile or onError post, which
         * keeps progress in step with firmwareCount.
         */
        @Override
        protected String doInBackground(String... uri) {
            // Entry names expected inside each downloaded zip for the model. They are empty for
            // SHOCKWIZ because that download is used as-is without extraction.
            final String appExt;
            final String blsdExt;

            // Fetch all available firmware files for this model
            HttpURLConnection urlConnection = null;
            try {
                URL url;
                // The model selects the endpoint, and other models put modelId in the path. For
                // example, modelId 5 gives server + "/bambam/firmware/5/list".
                if (modelId == ModelIds.DZERO) {
                    appExt  = "application.zip";
                    blsdExt = "boot_update.zip";
                    url = new URL(String.format("%s/blepowermeter/firmware/list", server));
                } else if (modelId == ModelIds.SHOCKWIZ) {
                    appExt  = "";
                    blsdExt = "";
                    url = new URL(String.format("%s/shockwiz/firmware/list", server));
                } else {
                    appExt  = "app.zip";
                    blsdExt = "blsd.zip";
                    url = new URL(String.format("%s/bambam/firmware/%d/list", server, modelId));
                }

                log("Requesting firmware from: " + url);

                urlConnection = (HttpURLConnection) url.openConnection();
                // The Bearer header is sent only after setAuthToken has supplied a token.
                if (authToken != null) {
                    urlConnection.setRequestProperty("Authorization", "Bearer " + authToken);
                }
                InputStream in = urlConnection.getInputStream();
                // The "\\A" delimiter matches only at the start of input, so next() returns the
                // whole body as one token. An empty body makes next() throw, and the outer catch
                // reports it.
                String data = (new Scanner(in, "UTF-8")).useDelimiter("\\A").next();

                JSONArray firmwares = new JSONArray(data);
                urlConnection.disconnect();
                urlConnection = null;
                // An empty list is reported as a single error. Since firmwareCount is still 0,
                // that error also finishes the request.
                if (firmwares.length() == 0) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                        onError(new RuntimeException("No firmware available"));
                        }
                    });
                    return null;
                }

                // Optionally limit the number of firmwares to download
                int max;
                // Example: limit 2 with 5 entries downloads the first 2, while limit 0 downloads
                // all 5.
                if (limit > 0) {
                    max = Math.min(limit, firmwares.length());
                } else {
                    max = firmwares.length();
                }

                // Download each firmware individually
                byte[] buffer = new byte[1024];
                // Set before any result is posted, so the manager's completion check sees the
                // final total.
                manager.firmwareCount = max;
                for (int i = 0; i < max; i ++) {
                    JSONObject obj;
                    try {
                        obj = firmwares.getJSONObject(i);

                        // Get the relevant info from the json metadata
                        final URL firmwareUrl;
                        String version = null;
                        String blVersion = null;
                        String description = null;
                        File appFile = null;
                        File blsdFile = null;
                        File dest = null;
                        try {
                            // The "link" field is required. If it is missing or malformed, this
                            // entry becomes an error and the loop moves on.
                            firmwareUrl = new URL(obj.getString("link"));
                            // The version field depends on the model. DZERO has an int formatted
                            // in decimal, SHOCKWIZ has "version", and others have
                            // "firmware_version" plus an optional "bootloader_version" whose
                            // absence is ignored.
                            if (modelId == ModelIds.DZERO) {
                                version = String.format("%d", obj.getInt("version"));
                            } else if (modelId == ModelIds.SHOCKWIZ) {
                                version = obj.getString("version");
                            } else {
                                version = obj.getString("firmware_version");
                                try {
                                    blVersion = obj.getString("bootloader_version");
                                } catch (Exception e) {
                                }
                            }
                            // A missing version becomes an empty string so it can still go into
                            // file names and the FwFile.
                            if (version==null || version == obj.NULL) {
                                version = "";
                            }
                            if (blVersion==null || version == obj.NULL) {
                                blVersion = "";
                            }

                            if (i == 0 || version != obj.NULL) {
                                description = version;
                            }
                        } catch (Exception e) {
                            // A final copy of the exception lets the posted Runnable capture it.
                            final Exception exception = e;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    onError(exception);
                                }
                            });
                            continue;
                        }

                        // The body is streamed in 1 KiB chunks into a new temp file in the default
                        // temp directory.
                        try {
                            // Download the file
                            urlConnection = (HttpURLConnection)firmwareUrl.openConnection();
                            if (authToken != null) {
                                urlConnection.setRequestProperty("Authorization", "Bearer " + authToken);
                            }
                            File local = File.createTempFile("firmware", ".zip");
                            InputStream zin = urlConnection.getInputStream();
                            FileOutputStream zout = new FileOutputStream(local);
                            int len;
                            while ((len = zin.read(buffer)) != -1) {
                                zout.write(buffer, 0, len);
                            }
                            zout.close();
                            zin.close();

                            // Extract the files
                            dest = new File(local.getParent());
                            // For SHOCKWIZ the download itself is the app file and there is no
                            // bootloader file. For other models the zip is unpacked into the temp
                            // directory.
                            if (modelId == ModelIds.SHOCKWIZ) {
                                appFile = local;
                            } else {
                                appFile = new File(dest, appExt);
                                blsdFile = new File(dest, blsdExt);
                                // Removes files left by an earlier entry. If this zip lacks one of
                                // them, the later copy throws FileNotFoundException and that URI
                                // stays empty instead of pointing at stale data.
                                appFile.delete();
                                blsdFile.delete();

                                ZipFile zipFile = new ZipFile(local);
                                Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
                                while (zipEntries.hasMoreElements()) {
                                    ZipEntry entry = zipEntries.nextElement();
                                    File target = new File(dest, entry.getName());
                                    // Skip entries that would be written outside the destination folder
                                    if (!target.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)) {
                                        continue;
                                    }
                                    zin = zipFile.getInputStream(entry);
                                    zout = new FileOutputStream(target);
                                    while ((len = zin.read(buffer)) != -1) {
                                        zout.write(buffer, 0, len);
                                    }
                                    zout.close();
                                    zin.close();
                                }
                                zipFile.close();
                                // The downloaded zip is removed once unpacked. For SHOCKWIZ it is
                                // kept because it is the app file.
                                local.delete();
                            }
                        } catch (Exception e) {
                            final Exception exception = e;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    onError(exception);
                                }
                            });
                            continue;
                        } finally {
                            // Disconnecting and nulling here means the outer finally does not
                            // disconnect this connection a second time.
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                            urlConnection = null;
                        }

                        // Copy the application file
                        String appUri = "";
                        // The fixed-name app file is copied to a per-version name so the next
                        // entry's extraction does not overwrite it. Example: modelId 5 and version
                        // "1.2.3" give "5_1.2.3_app.zip". FileNotFoundException is caught before
                        // its superclass IOException. It leaves appUri empty and the entry is
                        // still reported, while any other IO error turns the entry into an error.
                        if (appFile != null) {
                            try {
                                File appCopy = new File(dest, modelId + "_" + version + "_app.zip");
                                copy(appFile, appCopy);
                                appUri = appCopy.toURI().toString();
                            } catch (FileNotFoundException e) {
                                // No local file
                            } catch (final IOException e) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                    onError(e);
                                    }
                                });
                                continue;
                            }
                        }

                        // Copy the bootloader file
                        String blsdUri = "";
                        // Same scheme for the bootloader, e.g. "5_1.2.3_blsd.zip"; a missing entry
                        // leaves blsdUri empty.
                        if (blsdFile != null) {
                            try {
                                File blsdCopy = new File(dest, modelId + "_" + version + "_blsd.zip");
                                copy(blsdFile, blsdCopy);
                                blsdUri = blsdCopy.toURI().toString();
                            } catch (FileNotFoundException e) {
                                // No local file
                            } catch (final IOException e) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                    onError(e);
                                    }
                                });
                                continue;
                            }
                        }

                        // Report the firmware file
                        final FwFile firmware = new FwFile(modelId, description, version, appUri, blVersion, blsdUri);
                        // Posting to the UI thread keeps all access to the manager's counters and
                        // listeners on that one thread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                            onFile(firmware);
                            }
                        });

                    } catch (Exception e) {
                        // Any other failure inside an entry, such as an element that is not a JSON
                        // object, still counts as that entry's single report.
                        final Exception exception = e;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                onError(exception);
                            }
                        });
                        continue;
                    }
                } // for loop

            } catch (Exception e) {
                // Failures before the loop land here, such as a malformed server URL, an HTTP
                // error or a body that is not a JSON array.
                e.printStackTrace();
                final Exception exception = e;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        onError(exception);
                    }
                });
            } finally {
                // Closes the list connection when a failure happened before it was disconnected
                // above.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        /**
         * Copies in 1 KiB chunks and closes both streams even on failure. A missing source throws
         * FileNotFoundException, which callers treat as an absent zip entry.
         */
        protected void copy(File src, File dst) throws IOException {
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }

        /**
         * Reports from a cancelled task are dropped so they cannot advance the counters of a newer
         * request.
         */
        protected void onFile(FwFile firmware) {
            if (!isCancelled()) {
                manager.onFile(firmware);
            }
        }

        /**
         * Same cancellation guard for errors.
         */
        protected void onError(Exception e) {
            if (!isCancelled()) {
                manager.onError(e);
            }
        }
    }

    /**
     * Background worker for requestUpdateAvailable. It reports exactly one onUpdateAvailable or
     * onError, each guarded by isCancelled.
     */
    private class FirmwareUpdateAvailableTask extends AsyncTask<String, Void, String> {
        Activity activity;
        AndroidFwManager manager;
        String server;
        short modelId;
        String firmwareVersion;

        FirmwareUpdateAvailableTask(Activity activity, AndroidFwManager manager, String server, short modelId, String firmwareVersion) {
            this.activity         = activity;
            this.manager          = manager;
            this.server           = server;
            this.modelId          = modelId;
            this.firmwareVersion  = firmwareVersion;
        }

        /**
         * Fetches the latest version for the model, then compares it part by part with the given
         * version.
         */
        @Override
        protected String doInBackground(String... uri) {
            HttpURLConnection urlConnection = null;
            String latestVersion;
            try {
                URL latestUrl;
                if (modelId == ModelIds.DZERO) {
                    latestUrl = new URL(String.format("%s/blepowermeter/firmware/64/latest", server));
                } else if (modelId == ModelIds.SHOCKWIZ) {
                    latestUrl = new URL(String.format("%s/shockwiz/firmware/latest?dl=0", server));
                } else {
                    latestUrl = new URL(String.format("%s/bambam/firmware/%d/latest?dl=0", server, modelId));
                }

                log("Requesting latest firmware from: " + latestUrl);

                // Fetch the latest firmware for this model
                urlConnection = (HttpURLConnection) latestUrl.openConnection();
                if (authToken != null) {
                    urlConnection.setRequestProperty("Authorization", "Bearer " + authToken);
                }
                InputStream in = urlConnection.getInputStream();
                String data = (new Scanner(in, "UTF-8")).useDelimiter("\\A").next();

                JSONObject obj = new JSONObject(data);
                // Reads the same per-model version field as the list task.
                if (modelId == ModelIds.DZERO) {
                    latestVersion = String.format("%d", obj.getInt("version"));
                } else if (modelId == ModelIds.SHOCKWIZ) {
                    latestVersion = obj.getString("version");
                } else {
                    latestVersion = obj.getString("firmware_version");
                }
            } catch (final Exception e) {
                // Any network or parse failure is reported once, and no comparison is made.
                e.printStackTrace();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!isCancelled()) {
                            manager.onError(e);
                        }
                    }
                });
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            log("Comparing latest firmware: " + latestVersion + " to given version:" + firmwareVersion);

            // Compare the latest version with the given firmware version
            String[] version1 = latestVersion.split("\\.");
            String[] version2 = firmwareVersion.split("\\.");
            try {
                // Runs to the longer length and treats missing parts as 0. "1.10" against "1.9"
                // gives 10 > 9, so an update is available. "1.2" against "1.2.0" is equal
                // throughout, so there is none. The first part where the given version is higher
                // stops the loop with no update.
                for (int i = 0; i < version1.length || i < version2.length; i++) {
                    int v1 = 0;
                    int v2 = 0;
                    if (i < version1.length) {
                        v1 = Integer.parseInt(version1[i]);
                    }
                    if (i < version2.length) {
                        v2 = Integer.parseInt(version2[i]);
                    }
                    if (v1 > v2) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!isCancelled()) {
                                    manager.onUpdateAvailable(true);
                                }
                            }
                        });
                        return null;
                    } else if (v1 < v2) {
                        break;
                    }
                }
            } catch (final NumberFormatException e) {
                // A part that is not a number, or an empty given version, is reported as an error.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!isCancelled()) {
                            manager.onError(e);
                        }
                    }
                });
                return null;
            }

            // No update necessary
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!isCancelled()) {
                        manager.onUpdateAvailable(false);
                    }
                }
            });
            return null;
        }
    }
}
