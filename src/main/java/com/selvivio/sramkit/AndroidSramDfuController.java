/*
 * Drives a firmware update of an SramDevice through the DFU library's background service. The
 * update runs in one or two flashing steps: a bootloader image comes first only when the file
 * carries one whose version string differs from the device's, then the application image. start
 * fixes the step count and calls startDfu, which builds a DfuServiceInitiator for the current step
 * and keeps the returned controller. Service callbacks reach the public on* methods through the
 * two listener fields. A non-null controller marks a running update; completion advances the step
 * through nextStep, and success, abort, error or stop clear it, unregister the listeners and tell
 * the device.
 */
package com.selvivio.sramkit;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import no.nordicsemi.android.dfu.DfuLogListener;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class AndroidSramDfuController extends SramDfuController {
    Activity activity;
    Logger logger;
    SramDevice device;
    FwFile file;
    SramDfuListener listener;
    /**
     * Non-null only while an update runs; start refuses to begin while it is set, and every ending
     * path sets it to null.
     */
    DfuServiceController controller;
    /**
     * Zero-based index of the image being flashed, raised by nextStep: with totalSteps 2, step 0
     * is the bootloader and step 1 the application.
     */
    int step;
    int totalSteps;
    /**
     * Packets sent per receipt notification, 12 by default; startDfu turns notifications off for
     * zero or less.
     */
    int packetReceiptNotifications;
    /**
     * Set when a disconnect is logged during a pause, so that resume sets the current step up
     * again instead of resuming the service.
     */
    boolean reconnectOnResume;

    public AndroidSramDfuController(Activity activity) {
        this.activity = activity;
        this.packetReceiptNotifications = 12;
        // Static field, so it is shared by every instance and the last constructor call decides
        // its value.
        AndroidNotificationActivity.activityClass = activity.getClass();
        // Notification channels exist from Android 8.0 (API 26); older versions skip this, and the
        // "dfu" channel is created with importance none.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("dfu",
                    "DFU",
                    NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }

        // These listeners are registered only here. They are removed when an update completes,
        // aborts, fails or is stopped, so an instance receives service callbacks for a single
        // update.
        DfuServiceListenerHelper.registerProgressListener(activity, progressListener);
        DfuServiceListenerHelper.registerLogListener(activity, logListener);
    }
    
    public void setPacketReceiptNotifications(int packetReceiptNotifications) {
        this.packetReceiptNotifications = packetReceiptNotifications;
    }

    /**
     * Ignored while an update runs. With an empty bootloader URL there is one step; otherwise
     * equal version strings give one step (application only) and differing ones give two, e.g.
     * file "2.0.0" against device "1.9.0" gives totalSteps 2.
     */
    public void start(SramDevice device, FwFile file, SramDfuListener listener) {
        // device is assigned only below, so this message goes to the previous update's device, or
        // is dropped on the first call.
        log("start");
        if (this.controller != null) {
            return;
        }

        this.device = device;
        this.file = file;
        this.listener = listener;
        this.reconnectOnResume = false;

        this.totalSteps = 0;
        if (file.getBlUrl().length() > 0) {
            String blVersion = SramDevice.parseSemanticVersion(device.getVersions().getBootloader());
            log("file.blVersion:"+file.getBlVersion() + " device.blVersion:"+blVersion);
            if (file.getBlVersion().equals(blVersion)) {
                this.totalSteps = 1;
            } else {
                this.totalSteps = 2;
            }
        } else {
            this.totalSteps = 1;
        }
        this.step = 0;
        
        startDfu();
    }

    /**
     * The field is cleared before abort so that any callback caused by the abort finds no
     * controller and does nothing. Does nothing when no update runs.
     */
    public void stop() {
        log("stop");
        if (this.controller != null) {
            final DfuServiceController controller = this.controller;
            this.controller = null;
            controller.abort();
            DfuServiceListenerHelper.unregisterProgressListener(activity, progressListener);
            DfuServiceListenerHelper.unregisterLogListener(activity, logListener);
            if (this.device != null) {
                this.device.abortDfu();
            }
        }
    }

    public void pause() {
        log("pause");
        if (this.controller != null) {
            this.controller.pause();
        }
    }

    public void resume() {
        log("resume");
        if (this.controller != null) {
            // A disconnect during the pause means the service session cannot simply resume: step
            // is lowered so nextStep raises it back to the same value, aborts the old controller,
            // reports progress -1 and calls continueDfu. Example: paused at step 1 of 2, step goes
            // 1, 0, 1, and 1 < 2, so step 1 is set up again.
            if (this.reconnectOnResume) {
                this.reconnectOnResume = false;
                this.step--;
                nextStep();
            } else {
                this.controller.resume();
            }
        }
    }

    /**
     * False when no update runs, between a pause and its resume, and after an abort request.
     */
    public boolean inProgress() {
        return this.controller != null && !this.controller.isPaused() && !this.controller.isAborted();
    }

    /**
     * Sends the service's percent together with this controller's step and totalSteps; speed and
     * part counts are dropped.
     */
    public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
        if (this.controller != null && this.listener != null) {
            this.listener.onProgress(this.device, this.step, this.totalSteps, percent);
        }
    }

    /**
     * nextStep always clears and aborts the finished controller. If another step remains it
     * returns true and nothing is reported; the next startDfu happens in onConnect. Otherwise the
     * listener gets onSuccess, the listeners are unregistered and the device is told the update
     * finished.
     */
    public void onDfuCompleted(final String deviceAddress) {
        log("onDfuCompleted");
        if (this.controller != null) {
            if (!nextStep()) {
                if (this.listener != null) {
                    this.listener.onSuccess(this.device);
                }

                DfuServiceListenerHelper.unregisterProgressListener(activity, progressListener);
                DfuServiceListenerHelper.unregisterLogListener(activity, logListener);
                this.controller = null;
                if (this.device != null) {
                    this.device.finishDfu();
                }
            }
        }
    }

    /**
     * While paused the event is not reported: abort is issued on the controller and the field
     * stays set, so a later resume still finds it. Otherwise the listener gets "aborted" and the
     * update is torn down.
     */
    public void onDfuAborted(final String deviceAddress) {
        log("onDfuAborted");
        if (this.controller != null) {
            if (this.controller.isPaused()) {
                this.controller.abort();
            } else {

                if (this.listener != null) {
                    this.listener.onError(this.device, "aborted");
                }

                DfuServiceListenerHelper.unregisterProgressListener(activity, progressListener);
                DfuServiceListenerHelper.unregisterLogListener(activity, logListener);
                this.controller = null;
                if (this.device != null) {
                    this.device.abortDfu();
                }
            }
        }
    }

    /**
     * Same paused and unpaused split as onDfuAborted; only the message reaches the listener, not
     * error or errorType.
     */
    public void onError(final String deviceAddress,final int error,final int errorType,final String message) {
        log("onError");
        if (this.controller != null) {
            if (this.controller.isPaused()) {
                this.controller.abort();
            } else {

                if (this.listener != null) {
                    this.listener.onError(this.device, message);
                }

                DfuServiceListenerHelper.unregisterProgressListener(activity, progressListener);
                DfuServiceListenerHelper.unregisterLogListener(activity, logListener);
                this.controller = null;
                if (this.device != null) {
                    this.device.abortDfu();
                }
            
            }
        }
    }

    public void onLogEvent(final String deviceAddress, final int level, final String message) {
        // Detection is by substring of the service's log text; outside a pause the message is only
        // logged.
        if (message.indexOf("DISCONNECTED") >= 0) {
            log("Caught disconnected message in onLogEvent");
            if (this.controller != null && this.controller.isPaused()) {
                this.reconnectOnResume = true;
            }
        }
        log(message);
    }

    /**
     * Apart from start, this is the only caller of startDfu, so each step after the first begins
     * here.
     */
    public boolean onConnect(BleDevice bleDevice) {
        log("onConnect");
        this.startDfu();
        return false;
    }

    public boolean onDisconnect(BleDevice bleDevice) {
        log("onDisconnect");
        return false;
    }

    /**
     * Does nothing without a device. The device's BleDevice must be an AndroidBleDevice, or the
     * cast throws ClassCastException.
     */
    protected void startDfu() {
        if (this.device != null) {
            AndroidBleDevice bleDevice = (AndroidBleDevice)this.device.getBleDevice();
            final DfuServiceInitiator initiator = new DfuServiceInitiator(bleDevice.getDevice().getAddress());
            initiator.setDeviceName(bleDevice.getName());

            if (this.packetReceiptNotifications <= 0) {
                initiator.setPacketsReceiptNotificationsEnabled(false);
            } else {
                initiator.setPacketsReceiptNotificationsEnabled(true);
                initiator.setPacketsReceiptNotificationsValue(this.packetReceiptNotifications);
            }

            // The bootloader zip is used only on step 0 of a two-step update. Example: totalSteps
            // 2 flashes the bootloader at step 0 and the application at step 1, while totalSteps 1
            // flashes the application at step 0.
            if (this.step == 0 && this.totalSteps > 1) {
                initiator.setZip(Uri.parse(this.file.getBlUrl()));
            } else {
                initiator.setZip(Uri.parse(this.file.getUrl()));
            }

            this.controller = initiator.start(this.activity, AndroidDfuService.class);
        }
    }

    /**
     * Clears the field before aborting so callbacks caused by the abort are ignored. Returns false
     * once step reaches totalSteps; otherwise it reports progress -1 for the new step, calls
     * continueDfu and returns true.
     */
    protected boolean nextStep() {
        this.step++;
        if (this.controller != null) {
            final DfuServiceController controller = this.controller;
            this.controller = null;
            controller.abort();
        }
        if (this.step >= this.totalSteps) {
            return false;
        } else {
            if (this.listener != null) {
                this.listener.onProgress(this.device, this.step, this.totalSteps, -1);
            }
            if (this.device != null) {
                this.device.continueDfu();
            }
            return true;
        }
    }

    /**
     * Messages are dropped while no device is set.
     */
    public void log(String message) {
        if (this.device != null) {
            this.device.log("dfu:" + message);
        }
    }

    /**
     * Field initializers run before the constructor body, so both listeners exist when the
     * constructor registers them; each callback forwards to the outer method of the same name.
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            AndroidSramDfuController.this.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            AndroidSramDfuController.this.onDfuCompleted(deviceAddress);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            AndroidSramDfuController.this.onDfuAborted(deviceAddress);
        }

        @Override
        public void onError(final String deviceAddress,final int error,final int errorType,final String message) {
            AndroidSramDfuController.this.onError(deviceAddress, error, errorType, message);
        }
    };

    private final DfuLogListener logListener = new DfuLogListener() {
        @Override
        public void onLogEvent(final String deviceAddress,final int level,final String message) {
            AndroidSramDfuController.this.onLogEvent(deviceAddress, level, message);
        }
    };
}
