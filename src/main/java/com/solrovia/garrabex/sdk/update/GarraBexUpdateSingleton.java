/*
 * Updates the firmware of zone-0 devices from archives bundled with the app. initialize reads the
 * bundled version numbers from assets and checks that the archives exist, and
 * createListOfDevicesToUpdate compares each device's version with them. startUpdate starts a
 * background thread that copies the archives to external storage, registers them with the web
 * server, and steps devices through recovery, final and MCU requests while polling versions and
 * status. When paired candidates exist, the paired thread runs first and starts a remote thread as
 * it ends. Status messages, recovery replies and reboot replies arrive through the package-level
 * put and add methods into synchronized shared state, which clearUpdateState empties between
 * devices.
 */
package com.solrovia.garrabex.sdk.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.PairingAvailability;
import com.solrovia.garrabex.sdk.controller.DeviceRole;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import app.update.state.DeviceModel;
import app.update.state.UpdateAvailability;
import app.update.state.UpdateEnum;
import app.update.state.UpdateMode;
import com.solrovia.garrabex.sdk.webserver.WebServerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Singleton that drives the firmware update of Play-Fi devices.
 */
class GarraBexUpdateSingleton
{
    /** Access token passed with every controller command */
    private static final String UPDATE_MANAGER_TOKEN = "de23hn2207d99r74hkp169a3fyz035h633t65o94";

    /** The log tag associated with this class */
    private final String logTag = "sdk - update";

    /** Message format prefix */
    private final String logPrefix = "GarraBexUpdateSingleton - ";

    /**
     * Updater state ENUM
     */
    enum UpdaterState {
        NOT_UPDATING,
        /**
         * In the remote thread this state only passes on to selection, because the files are
         * hosted before the loop starts; in the paired thread it reads the selected device's
         * update mode to choose between recovery and final requests.
         */
        WEB_SERVER_START_STATE,
        /**
         * The selector's result becomes the current index: zero or more moves on to that device,
         * -1 means no device is left after the current index and leads to searching, and -2 means
         * the list was null and leads to failure.
         */
        SELECT_DEVICE_TO_UPDATE_STATE,
        REBOOT_DEVICE_AT_START_STATE,
        /**
         * The paired thread pairs the device into zone 0 here and retries once after ten seconds;
         * the remote thread only marks the device as connecting and moves on.
         */
        CONNECT_TO_DEVICE_STATE,
        /**
         * Sends the request for the current update type and starts the three-minute progress timer
         * at the moment of sending.
         */
        SEND_UPDATE_MESSAGE_STATE,
        /**
         * Polled once per tick: any progress resets the timer, three minutes without progress fail
         * the device, and completion, reboot text or a reboot response move on to cleanup.
         */
        PROGRESS_UPDATE_STATE,
        /**
         * Clears the shared message state so the next device does not inherit this one's status,
         * responses or request flag; the paired thread also unpairs zone 0 here and may wait for a
         * reboot.
         */
        CLEANUP_STATE,
        /**
         * Reached when no device is left to select; the thread then waits, for up to 360 ticks,
         * for the per-tick version checks to mark the remaining devices as finished.
         */
        SEARCH_FOR_DEVICES_STATE,
        /**
         * Terminates the thread; the loop exits at its next condition check.
         */
        COMPLETE_UPDATE_STATE,
        /**
         * Marks the current device FAILURE and returns to selection, so the walk continues with
         * the devices after it.
         */
        FAILURE_STATE
    }

    /**
     * Updater thread type
     */
    private enum UpdaterThreadType {
        /**
         * startUpdate, and the paired thread when it ends, compare the final updaterThreadType
         * field with these values to choose which thread handles remote devices.
         */
        DEVICE_UPDATER_THREAD,
        DEVICE_UPDATER_THREAD2,
        /**
         * Sends every remote device its own requests in parallel and tracks each one through
         * MultiUpdateSentState instead of through a single current index.
         */
        MULTI_REMOTE_DEVICE_UPDATER_THREAD
    }

    /**
     * Update state of a single device while several remote devices update simultaneously
     */
    enum MultiUpdateSentState {
        /**
         * Per-device progress in the multi-remote thread, keyed by region: a NOT_SENT value makes
         * sendRemoteUpdateMessageIfNotSent send that request, and the matching SENT value waits in
         * checkSentStateTransitions until the expected version appears.
         */
        NOT_SENT_RECOVERY_UPDATE,
        SENT_RECOVERY_UPDATE,
        /**
         * Devices whose original version already lies in the recovery range start here and skip
         * the recovery request.
         */
        NOT_SENT_FINAL_UPDATE,
        SENT_FINAL_UPDATE,
        /**
         * Reached after the final update when the device's MCU is older than the bundled MCU
         * version, or at the start when only the MCU is behind.
         */
        NOT_SENT_MCU_UPDATE,
        SENT_MCU_UPDATE,
        /**
         * UPDATE_COMPLETE and UPDATE_FAILED are end states: checkAllDeviceTimeouts gives them no
         * timeout, and sendRemoteUpdateMessageIfNotSent sends nothing for them.
         */
        UPDATE_COMPLETE,
        UPDATE_FAILED
    }

    /**
     * Update type
     */
    enum UpdateType {
        /**
         * Selects which request sendUpdateRequest builds: NORMAL_UPDATE sends the final archive,
         * SYS0_UPDATE the recovery archive, and MCU_UPDATE the per-product MCU archive.
         */
        NORMAL_UPDATE,
        SYS0_UPDATE,
        /**
         * For a Caprica5 device with this type, sendUpdateRequest returns 0 without sending
         * anything.
         */
        MCU_UPDATE
    }

    /**
     * Device filter types
     */
    private enum DeviceFilter {
        /**
         * createListOfDevicesToUpdate splits out-of-date devices by version band: PAIRED takes the
         * bands the paired thread handles, REMOTE takes the bands handled by remote requests plus
         * devices that only need an MCU update, and ALL takes every out-of-date device.
         */
        PAIRED,
        REMOTE,
        ALL
    }

    /** Application context */
    private Context context;

    /** Controller SDK */
    private GarraBexController controllerSdk;

    /** The current play-fi version */
    private int currentGarraBexVersion;

    /** Recovery version for the current play-fi version */
    private int recoveryGarraBexVersion;

    /** Caprica5 current play-fi version */
    private int caprica5GarraBexVersion;

    /** Caprica5 recovery play-fi version */
    private int caprica5RecoveryVersion;

    /** The play-fi URL */
    private String playcastUrl;

    /** Caprica5 system URL */
    private String system5Url;

    /** The current Google Cast version for Caprica5 */
    private String caprica5CastVersion = "";

    /** Google cast version placeholder (not being used) */
    private String spareCastVersion = "";

    /** If this is set, an update notification is shown */
    private Class notificationTarget;

    /** The notification title resource */
    private int notificationTitleRes;

    /** The notification text resource */
    private int notificationTextRes;

    /** The notification icon resource */
    private int notificationIconRes;

    /** The manager for notifications */
    private NotificationManager notificationManager;

    /** Are update files available on the device? */
    private boolean updateFilesPresent;

    /** Remote device updater thread */
    private DeviceUpdaterThread deviceUpdaterThread;

    /** Paired device updater thread */
    private PairedDeviceUpdaterThread pairedUpdaterThread;

    /** Multi-remote device updater thread */
    private MultiRemoteUpdaterThread multiRemoteUpdaterThread;

    /** The updater thread type currently used */
    private final UpdaterThreadType updaterThreadType = UpdaterThreadType.MULTI_REMOTE_DEVICE_UPDATER_THREAD;

    /** Is the update server running */
    private boolean updateServerRunning = false;

    /** List of all devices involved in the update */
    private List allDevices;

    /** Paired device list */
    private List pairedDevices;

    /** Remote device list */
    private List remoteDevices;

    /** Progress message received per device */
    private final HashMap updateStatusMap = new HashMap();

    /** A wakelock */
    private PowerManager.WakeLock cpuWakeLock;

    /** A wifi lock */
    private WifiManager.WifiLock wifiLock;

    /** Notification to display to the user on updates */
    private Notification notification;

    /** Map used to store responses of the recovery message */
    private final HashMap recoveryResponses = new HashMap();

    /** Device ids that sent a reboot response */
    private final ArrayList pendingResponses = new ArrayList();

    /** Set when a progress message arrived and has not been consumed yet */
    private boolean updateRequested;

    /** The suffix used for GC device names */
    private final String gcSuffix = "_GC";

    /** Caprica5 Mandatory Threshold */
    private final int caprica5MandatoryThreshold = 50870011;

    /** Caprica5 Below Threshold */
    private final int caprica5BelowThreshold = 50869999;

    /** Play-Fi Mandatory Threshold */
    private final int garraBexMandatoryThreshold = 870011;

    /** Play-Fi Below Threshold */
    private final int garraBexBelowThreshold = 869999;

    /** Product Ids for MCU updates */
    private static final Set mcuProductIds = new HashSet();

    /** Product id aliases mapped onto the MCU product id */
    private static final Map productIdAliases = new HashMap();

    static {
        // Ids are stored in lower case. convertProductId lower-cases only for the alias lookup, so
        // an id that is not an alias matches this set only if it already arrives in lower case.
        mcuProductIds.add("Helo1".toLowerCase());
        mcuProductIds.add("Onkyo1".toLowerCase());
        mcuProductIds.add("PioneerElite1".toLowerCase());

        // Each alias maps to a base id, so a device reporting an alias is looked up under the base
        // id for its MCU version, its archive name and its URL.
        productIdAliases.put("Helo1_OAWL_AVS".toLowerCase(), "Helo1".toLowerCase());
        productIdAliases.put("Onkyo1_AVS".toLowerCase(), "Onkyo1".toLowerCase());
        productIdAliases.put("PioneerElite1_AVS".toLowerCase(), "PioneerElite1".toLowerCase());
    }

    /** MCU versions (major, minor) per product id */
    private final Map mcuVersions = new HashMap();

    /** GC devices list */
    private ArrayList gcDevices = new ArrayList();

    /**
     * Constructs the singleton object.
     */
    private GarraBexUpdateSingleton() {
        // Runs once, from the holder's static initializer. The thread fields start null, so
        // isAnyUpdaterRunning and stopUpdate see no thread until startUpdate creates one.
        UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton - GarraBexUpdateSingleton() object JUST created... should only ever see this once!!!");
        controllerSdk = GarraBexController.getInstance();
        deviceUpdaterThread = null;
        pairedUpdaterThread = null;
        multiRemoteUpdaterThread = null;
    }

    private static abstract class SingletonHolder {
        /**
         * The JVM initializes this holder class only once, on the first getInstance call, so a
         * single instance is created without explicit locking.
         */
        private static final GarraBexUpdateSingleton instance = new GarraBexUpdateSingleton();
    }

    /**
     * Accessor method which returns a global reference.
     *
     * @return Returns the static reference.
     */
    public static GarraBexUpdateSingleton getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Accessor method to return GC device list.
     *
     * @return Returns a list of GC devices.
     */
    public ArrayList getGcDevices() {
        // Returns the same list object that createListOfDevicesToUpdate appends to, so callers
        // also see groups added by later list builds.
        return gcDevices;
    }

    /**
     * Initializes internal variables.
     *
     * @param newContext The context to be tracked.
     */
    void initialize(Context newContext) {
        // The context must be set first: both version readers and verifyUpdateFilesExist read
        // assets through it, and later code uses it for locks, services and storage paths.
        this.context = newContext;
        notificationManager = (NotificationManager) newContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // If a version file is missing or unparsable, the field stays -1 and
        // createListOfDevicesToUpdate returns an empty list, so no update can start.
        setCurrentGarraBexVersions();
        setCaprica5CurrentVersions();
        // Runs after the version readers but does not depend on them; its result decides whether
        // areUpdateFilesPresent lets any update list be built.
        verifyUpdateFilesExist();
    }

    /**
     * Thread which updates remote devices one after another.
     */
    private class DeviceUpdaterThread extends Thread
    {
        /** Current update type */
        private UpdateType updateType;

        /** Updater state */
        private UpdaterState deviceState;

        /** Runtime state */
        private int runState;

        /** Timestamp of the last progress */
        private long lastProgressTime;

        /** Start time of the thread execution */
        private long threadStartTime = System.currentTimeMillis();

        /** The current index of the device in the device list */
        private int currentDeviceIndex = -1;

        /** Timeout value for search */
        private int searchTimeouts = 0;

        /** Device list */
        private List<UpdateStatus> devices = null;

        /** Indicates if the thread was terminated externally */
        private boolean terminatedExternally = false;

        DeviceUpdaterThread() {
        }

        List getDevices() {
            // Null until run builds the list, which is why getUpdateDevices checks for null before
            // copying from it.
            return devices;
        }

        boolean isRunning() {
            // runState is 0 until run starts and again after a terminate call, so a thread that is
            // alive but has not yet started running reports false.
            return runState == 1;
        }

        /**
         * Lets this thread leave its loop.
         *
         * @param externallyTerminated indicates if the termination was caused by external request.
         */
        public void terminate4(boolean externallyTerminated) {
            // Can run on this thread, from its own states, or on the thread that called
            // stopUpdate. It cleans up at once and sets runState to 0 only at the end, so the loop
            // exits at its next condition check.
            UpdateLog.logDebug(logTag, "DeviceUpdaterThread terminated! - terminatedExternally" + externallyTerminated);

            // Kept for the code after the loop, which sends cancel requests to the devices only
            // when the stop came from outside.
            terminatedExternally = externallyTerminated;

            // Locks and hosted files are dropped at once instead of waiting for the loop to
            // notice; the code after the loop repeats the same cleanup.
            releaseWakeLocks();

            stopHostingUpdateFiles2();

            // The notification service is started only when a target is configured, so it is
            // stopped only under the same condition.
            if (notificationTarget != null) {
                Intent mIntent = new Intent(context, UpdateNotificationService.class);
                context.stopService(mIntent);
            }

            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - cleaning common update variables in terminate()");
            clearUpdateState();

            runState = 0;
        }

        @Override
        public void run() {
            // Set before anything else so that isUpdaterThreadRunning, which connectToDevice
            // consults while waiting, reports this thread as active.
            runState = 1;

            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - DeviceUpdaterThread - starting UpdaterThreadId: " + threadStartTime);

            // The partial CPU lock and the Wi-Fi lock stay held for the whole run, so polling
            // continues with the screen off; every exit path, early returns included, releases
            // them.
            acquireWakeLocks();

            searchTimeouts = 0;
            // Un-Pair all, and sleep 10 seconds
            if (controllerSdk.getZoneCount() > 0) {
                // Unpairs zone indexes 0 through 15 whenever at least one zone exists, then
                // refreshes and waits ten seconds so the refreshed device list is read only after
                // the unpairing.
                for (int i = 0; i < 16; i++) {
                    controllerSdk.unpairZone(controllerSdk.getZoneAt(i));
                }
                controllerSdk.refreshDeviceList();
                try {
                    Thread.sleep(10000);
                }
                catch (InterruptedException e) {
                    UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - Thread Interrupted");
                }
            }

            // An empty list ends the thread at once; this includes the case where update files or
            // a bundled version are missing.
            devices = createListOfDevicesToUpdate(DeviceFilter.REMOTE);

            if (devices.size() == 0) {
                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - ERROR - no devices in update list!");
                terminate4(false);
                return;
            }

            // The remote walk runs in two passes: this recovery pass first, after which
            // SEARCH_FOR_DEVICES switches the type to NORMAL_UPDATE and walks the same devices
            // again with final requests.
            updateType = UpdateType.SYS0_UPDATE;

            // With false, every device gets NORMAL_UPDATE mode, the mode selectDeviceToUpdate
            // matches in both passes, and every state becomes PLEASE_WAIT.
            markDevicesPleaseWait(devices, false);

            // Ends the thread when every entry is DEVICE_UNAVAILABLE; a null list also counts as
            // unavailable.
            if (allDevicesUnavailable(devices)) {
                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - ERROR - ALL devices in update list are IN-USE!");
                terminate4(false);
                return;
            }

            deviceState = UpdaterState.WEB_SERVER_START_STATE;

            UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton - DeviceUpdaterThread startHostingUpdateFiles()");
            if (controllerSdk.getIpAddress().equals("0.0.0.0")) {
                controllerSdk.resetNetwork();
            }

            if (controllerSdk.getIpAddress().equals("0.0.0.0")) {
                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - Wrong IP address = " + controllerSdk.getIpAddress());
                terminate4(false);
                return;
            }

            // Copies the archives to external storage and registers them with the web server
            // before any request that names their URLs is sent.
            startHostingUpdateFiles2();

            // areNotificationsEnabled exists only from API 24, so on older versions the service
            // starts whenever a target is configured.
            if ((notificationTarget != null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.areNotificationsEnabled())) {
                Intent mIntent = new Intent(context, UpdateNotificationService.class);
                context.startService(mIntent);
            }

            // Each tick first sleeps one second, so tick counts approximate seconds; work done in
            // a state, such as controller commands, adds to the real elapsed time.
            while (runState == 1) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - Thread Interrupted");
                }

                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Entering " + deviceState + " with mCurrentDevice = " + currentDeviceIndex);

                switch (deviceState) {
                    case WEB_SERVER_START_STATE:
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Entering WEB_SERVER_START_STATE with mCurrentDevice = " + currentDeviceIndex);
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " In WEB_SERVER_START_STATE with mCurrentDevice = " + currentDeviceIndex);
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: SELECT_DEVICE_TO_UPDATE_STATE, from: WEB_SERVER_START_STATE");
                        // The files are hosted before the loop, so this state has nothing left to
                        // do and passes straight to selection.
                        deviceState = UpdaterState.SELECT_DEVICE_TO_UPDATE_STATE;
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Exiting WEB_SERVER_START_STATE with mCurrentDevice = " + currentDeviceIndex);
                        break;

                    case SELECT_DEVICE_TO_UPDATE_STATE:
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Entering SELECT_DEVICE_TO_UPDATE_STATE with mCurrentDevice = " + currentDeviceIndex);

                        // currentDeviceIndex starts at -1, so the first search begins at index 0.
                        // When a pass ends, the -1 result is stored here, so the next pass also
                        // starts from index 0.
                        currentDeviceIndex = selectDeviceToUpdate(updateType, devices, currentDeviceIndex, currentGarraBexVersion);
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - selectDeviceToUpdate returned mCurrentDevice: " + currentDeviceIndex);

                        // Worked: with three devices, current index 0, and device 1 already at the
                        // target version, the selector returns 2 and the state moves on to
                        // connecting that device.
                        if (currentDeviceIndex >= 0) {
                            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: CONNECT_TO_DEVICE_STATE, from: SELECT_DEVICE_TO_UPDATE_STATE");
                            deviceState = UpdaterState.CONNECT_TO_DEVICE_STATE;
                        }
                        else if (currentDeviceIndex == -1) {
                            UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton -  " + updateType + " selectDeviceToUpdate returned -1! Moving to SEARCH_FOR_DEVICES_STATE");
                            deviceState = UpdaterState.SEARCH_FOR_DEVICES_STATE;
                        }
                        else if (currentDeviceIndex == -2) {
                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " SELECT_DEVICE_TO_UPDATE_STATE - ERROR from selectDeviceToUpdate move to FAILURE_STATE");
                            deviceState = UpdaterState.FAILURE_STATE;
                        }

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Exiting SELECT_DEVICE_TO_UPDATE_STATE with mCurrentDevice = " + currentDeviceIndex);
                        break;

                    case CONNECT_TO_DEVICE_STATE:
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Entering CONNECT_TO_DEVICE_STATE with mCurrentDevice = " + currentDeviceIndex);

                        // This thread sends requests without pairing, so connecting only updates
                        // the state shown for the device.
                        devices.get(currentDeviceIndex).setUpdateState(UpdateEnum.CONNECTING_DEVICE_FOR_UPDATE);
                        deviceState = UpdaterState.SEND_UPDATE_MESSAGE_STATE;

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Exiting CONNECT_TO_DEVICE_STATE with mCurrentDevice = " + currentDeviceIndex);
                        break;

                    case SEND_UPDATE_MESSAGE_STATE: {
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Entering SEND_UPDATE_MESSAGE_STATE with mCurrentDevice = " + currentDeviceIndex);

                        UpdateStatus status = devices.get(currentDeviceIndex);

                        // The result code picks the next state: 1 goes to cleanup, 3 fails the
                        // device with code -669 and goes to cleanup, and every other value, 0
                        // included, goes on to watch progress.
                        int updateCode = sendUpdateRequest(updateType, status);

                        UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton -  " + updateType + " updateCode: " + updateCode);

                        if (updateCode == 0) {
                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - sendUpdateMessage returned UPDATE_REQUEST_RESULT_NONE!");
                        }

                        if (updateCode == 1) {
                            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType
                                + " UPDATE_REQUEST_RESULT_REBOOT Switching State to: CLEANUP_STATE, from: SEND_UPDATE_MESSAGE_STATE");
                            deviceState = UpdaterState.CLEANUP_STATE;
                        }
                        else if (updateCode == 3) {
                            status.setUpdateState(UpdateEnum.FAILURE);
                            // Negative values in the download-percentage slot serve as error
                            // codes; logDeviceStatuses prints this slot as the error code.
                            status.setCurrentIndex(-669);
                            deviceState = UpdaterState.CLEANUP_STATE;
                        }
                        else {
                            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType
                                + " UPDATE_REQUEST_RESULT_DOWNLOAD Switching State to: PROGRESS_UPDATE_STATE, from: SEND_UPDATE_MESSAGE_STATE");
                            deviceState = UpdaterState.PROGRESS_UPDATE_STATE;
                        }

                        // The three-minute stall limit below counts from this moment until the
                        // first progress arrives.
                        lastProgressTime = System.currentTimeMillis();

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Exiting SEND_UPDATE_MESSAGE_STATE with mCurrentDevice = " + currentDeviceIndex);
                        break;
                    }

                    case PROGRESS_UPDATE_STATE: {
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Entering PROGRESS_UPDATE_STATE with mCurrentDevice = " + currentDeviceIndex);

                        UpdateStatus status = devices.get(currentDeviceIndex);

                        // Polls the device's status text through the controller; true means the
                        // state or the download percentage changed since the previous poll.
                        boolean bProgressUpdated = checkRemoteProgressUpdate(status);

                        long currentTime = System.currentTimeMillis();
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - PROGRESS_UPDATE_STATE - bProgressUpdated: " + bProgressUpdated + ", currentTime: " + currentTime
                            + ", mLastTimeProgressWasUpdated: " + lastProgressTime + ", delta: " + (currentTime - lastProgressTime));

                        if (bProgressUpdated) {
                            // Any change resets the stall timer, so the three-minute limit applies
                            // to time without change, not to the total time.
                            lastProgressTime = currentTime;
                        }
                        else {
                            // no progress for 3 minutes counts as a failure
                            if ((updateType == UpdateType.SYS0_UPDATE) && (currentTime - lastProgressTime > 180000L)) {
                                // Code -668 marks a stall in the recovery pass and -667 a stall in
                                // any other pass, so the log shows which request stalled.
                                status.setUpdateState(UpdateEnum.FAILURE);
                                status.setCurrentIndex(-668);
                            }
                            else if ((updateType != UpdateType.SYS0_UPDATE) && (currentTime - lastProgressTime > 180000L)) {
                                status.setUpdateState(UpdateEnum.FAILURE);
                                status.setCurrentIndex(-667);
                            }
                        }

                        // In the recovery pass, a device version between 103800 and 104999
                        // inclusive counts as recovery done. For example, a version whose digits
                        // read 104012 matches, and the device becomes RECOVERY_CREATED.
                        if (updateType == UpdateType.SYS0_UPDATE) {
                            if (checkRecoveryCompletedForDevice(status, 103800, 104999)) {
                                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " recovery completion detected!");
                                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: CLEANUP_STATE, from: PROGRESS_UPDATE_STATE");
                                deviceState = UpdaterState.CLEANUP_STATE;
                            }
                        }
                        else if (updateType == UpdateType.NORMAL_UPDATE) {
                            // In the final pass only an exact match with the bundled version
                            // counts; passing false also sets the device to COMPLETE.
                            if (checkDeviceUpdateComplete(status, currentGarraBexVersion, false)) {
                                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " recovery completion detected!");
                                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: CLEANUP_STATE, from: PROGRESS_UPDATE_STATE");
                                deviceState = UpdaterState.CLEANUP_STATE;
                            }
                        }

                        // Checked after the completion checks, so a FAILURE set by the stall timer
                        // or by a failure status overrides the move to cleanup chosen above.
                        if (status.getUpdateState() == UpdateEnum.FAILURE) {
                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " Received FAILURE message from speaker!");
                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: FAILURE_STATE, from: PROGRESS_UPDATE_STATE");
                            deviceState = UpdaterState.FAILURE_STATE;
                        }

                        // Checked last, so once the device reports one of these phases the thread
                        // moves to cleanup even if failure was chosen above. The version checks
                        // after each tick still mark the device once its new version shows.
                        String statusValue = getDeviceStatus(status.getData());
                        if ((statusValue != null) && (statusValue.contains("Verifying") || statusValue.contains("Installing") || statusValue.contains("Install Complete")
                            || statusValue.contains("Rebooting"))) {
                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " Reboot Status detected!");
                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: CLEANUP_STATE, from: PROGRESS_UPDATE_STATE");
                            deviceState = UpdaterState.CLEANUP_STATE;
                        }

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Exiting PROGRESS_UPDATE_STATE with mCurrentDevice = " + currentDeviceIndex);
                        break;
                    }

                    case CLEANUP_STATE:
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Entering CLEANUP_STATE with mCurrentDevice = " + currentDeviceIndex);
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " cleaning common update variables in CLEANUP_STATE");
                        // Emptying the shared maps, the response list and the request flag here
                        // keeps stale messages from the previous device out of the next device's
                        // checks.
                        clearUpdateState();

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: SELECT_DEVICE_TO_UPDATE_STATE, from: CLEANUP_STATE");
                        // Selection continues after the current index, so each device is visited
                        // at most once per pass.
                        deviceState = UpdaterState.SELECT_DEVICE_TO_UPDATE_STATE;

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Exiting CLEANUP_STATE with mCurrentDevice = " + currentDeviceIndex);
                        break;

                    case SEARCH_FOR_DEVICES_STATE:
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Entering SEARCH_FOR_DEVICES_STATE with mCurrentDevice = " + currentDeviceIndex);

                        // Order matters: if every device failed, the run ends; if every device of
                        // this pass is finished, the next pass starts or the run completes;
                        // anything else keeps waiting.
                        if (allDevicesFailed(devices)) {
                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " All devices show failure!!! Terminating!!!");
                            terminate4(false);
                        }
                        else if (areAllUpdatedOrFailed(updateType, devices)) {
                            // Reset so the next pass gets its own full budget of 360 ticks.
                            searchTimeouts = 0;

                            switch (updateType) {
                                case SYS0_UPDATE:
                                    UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching TYPE to: NORMAL_UPDATE, from: SYS0_UPDATE");
                                    // Both passes select devices in NORMAL_UPDATE mode, so
                                    // switching the type walks the same devices again, now with
                                    // final requests; the web-server state then leads straight
                                    // back to selection.
                                    updateType = UpdateType.NORMAL_UPDATE;
                                    deviceState = UpdaterState.WEB_SERVER_START_STATE;
                                    UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType
                                        + " Switching STATE to: WEB_SERVER_START_STATE, from: SEARCH_FOR_DEVICES_STATE");
                                    break;

                                case NORMAL_UPDATE:
                                    UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType
                                        + " Switching State to: COMPLETE_UPDATE_STATE, from: SEARCH_FOR_DEVICES_STATE");
                                    // Only the final pass can complete the run; a finished
                                    // recovery pass always moves on to the final pass.
                                    deviceState = UpdaterState.COMPLETE_UPDATE_STATE;
                                    break;

                                default:
                                    break;
                            }
                        }
                        else {
                            // Counts the ticks spent waiting. At 361 every unfinished device is
                            // set to TIMEOUT and the run ends, roughly six minutes after the
                            // waiting began.
                            searchTimeouts++;
                            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " SEARCH_FOR_DEVICES_STATE counting timeout = " + searchTimeouts);

                            if (searchTimeouts > 360) {
                                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " SEARCH_FOR_DEVICES_STATE Passed Timeout!! Terminating!");

                                for (UpdateStatus update : devices) {
                                    // Finished devices keep their state; only the devices still
                                    // waiting are marked TIMEOUT.
                                    if (update != null && !(update.getUpdateState() == UpdateEnum.COMPLETE || update.getUpdateState() == UpdateEnum.FAILURE
                                        || update.getUpdateState() == UpdateEnum.DEVICE_UNAVAILABLE || update.getUpdateState() == UpdateEnum.UPDATE_FAILED_TO_INITIALIZE)) {
                                        update.setUpdateState(UpdateEnum.TIMEOUT);
                                    }
                                }

                                terminate4(false);
                            }
                            else {
                                for (UpdateStatus update : devices) {
                                    if (update != null && !(update.getUpdateState() == UpdateEnum.COMPLETE || update.getUpdateState() == UpdateEnum.FAILURE
                                        || update.getUpdateState() == UpdateEnum.DEVICE_UNAVAILABLE || update.getUpdateState() == UpdateEnum.UPDATE_FAILED_TO_INITIALIZE)) {
                                        // The counter is copied onto each waiting device so the
                                        // current wait can be shown per device.
                                        update.setSearchTimeout(searchTimeouts);
                                    }
                                }
                            }

                            // Every 30 seconds of SEARCH_FOR_DEVICES_STATE refresh the device list
                            int refreshMultiple = searchTimeouts % 30;
                            // The counter is at least 1 here, so the list is refreshed at 30, 60,
                            // and so on up to 360.
                            if (refreshMultiple == 0) {
                                controllerSdk.refreshDeviceList();
                            }
                        }

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Exiting SEARCH_FOR_DEVICES_STATE with mCurrentDevice = " + currentDeviceIndex);
                        break;

                    case COMPLETE_UPDATE_STATE:
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Entering COMPLETE_UPDATE_STATE with mCurrentDevice = " + currentDeviceIndex);

                        // terminate4 sets runState to 0; the version checks below the switch still
                        // run once before the loop condition ends the run.
                        terminate4(false);

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Exiting COMPLETE_UPDATE_STATE with mCurrentDevice = " + currentDeviceIndex);
                        break;

                    case FAILURE_STATE:
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Entering FAILURE_STATE with mCurrentDevice = " + currentDeviceIndex);

                        // Marks the device at the current index as failed; selection then resumes
                        // with the devices after it.
                        devices.get(currentDeviceIndex).setUpdateState(UpdateEnum.FAILURE);

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: SELECT_DEVICE_TO_UPDATE_STATE, from: FAILURE_STATE");
                        deviceState = UpdaterState.SELECT_DEVICE_TO_UPDATE_STATE;

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " cleaning common update variables in FAILURE_STATE");
                        // Clearing after the failure keeps that device's failure messages from
                        // being read for the next device.
                        clearUpdateState();

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Exiting FAILURE_STATE with mCurrentDevice = " + currentDeviceIndex);
                        break;

                    default:
                        break;
                }

                // check if this version is present now
                checkUpdateComplete(devices, currentGarraBexVersion);

                // check to see if we are a recovery, and look for specific recovery versions present
                if (updateType == UpdateType.SYS0_UPDATE) {
                    // On every tick of the recovery pass, every device is checked against the
                    // recovery range, not only the current one. Any device in range becomes
                    // RECOVERY_CREATED, which areAllUpdatedOrFailed counts as finished.
                    UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - mUpdateType is SYS0_UPDATE; about to call checkIfRecoveryCompleted");
                    checkRecoveryCompleted(devices, 103800, 104999);
                }
            }

            // Repeats the cleanup of terminate4 for runs that end through it: the lock release
            // finds the fields already null, and the file removal and deletion run again.
            releaseWakeLocks();

            stopHostingUpdateFiles2();

            if (notificationTarget != null) {
                Intent mIntent = new Intent(context, UpdateNotificationService.class);
                context.stopService(mIntent);
            }

            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - cleaning common update variables at end of thread");
            clearUpdateState();

            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - DeviceUpdaterThread - terminating UpdaterThreadId: " + threadStartTime);

            // stopUpdate passes true, so only a stop from outside sends each device a cancel
            // request; runs that end on their own skip this step.
            if (terminatedExternally) {
                for (UpdateStatus device : devices) {
                    UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - requesting remote cancel update on " + device.getModelName() + ", id: " + device.getRegion());
                    requestRemoteCancelUpdate(device.getData());
                }
            }
        }
    }

    /**
     * Thread which updates paired devices one after another.
     */
    private class PairedDeviceUpdaterThread extends Thread
    {
        /** Current update type */
        private UpdateType updateType;

        /** Updater thread state */
        private UpdaterState deviceState;

        /** Runtime state */
        private int runState;

        /** The last time progress was updated */
        private long lastProgressTime;

        /** Start time of the thread */
        private long threadStartTime = System.currentTimeMillis();

        /** Current index of updating device */
        private int currentDeviceIndex = -1;

        /** Timeout value for search */
        private int searchTimeouts = 0;

        /** Device list */
        private List<UpdateStatus> devices = null;

        PairedDeviceUpdaterThread() {
        }

        List getDevices() {
            return devices;
        }

        boolean isRunning() {
            return runState == 1;
        }

        /**
         * Lets this thread leave its loop.
         */
        public void terminate3() {
            // Same cleanup as the remote thread's terminate, but without an external flag, so
            // stopping this thread sends no cancel requests.
            UpdateLog.logDebug(logTag, "DeviceUpdaterThread2 terminated!");

            releaseWakeLocks();

            stopHostingUpdateFiles2();

            if (notificationTarget != null) {
                Intent mIntent = new Intent(context, UpdateNotificationService.class);
                context.stopService(mIntent);
            }

            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - cleaning common update variables in terminate()");
            clearUpdateState();

            runState = 0;
        }

        @Override
        public void run() {
            // Marked running first so connectToDevice, which waits only while an updater thread
            // runs, keeps waiting for this thread's pairings.
            runState = 1;

            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - DeviceUpdaterThread2 - starting UpdaterThreadId: " + threadStartTime);

            acquireWakeLocks();

            searchTimeouts = 0;

            // Un-Pair all, and sleep 10 seconds
            if (controllerSdk.getZoneCount() > 0) {
                // Frees every zone before devices are paired one at a time into zone 0; the
                // ten-second sleep gives the refreshed list time before candidates are read.
                for (int i = 0; i < 16; i++) {
                    controllerSdk.unpairZone(controllerSdk.getZoneAt(i));
                }
                controllerSdk.refreshDeviceList();
                try {
                    Thread.sleep(10000);
                }
                catch (InterruptedException e) {
                    UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - Thread Interrupted");
                }
            }

            // PAIRED takes versions above 104999 and below 300000, and versions from 103800 up to
            // but not including 104003.
            devices = createListOfDevicesToUpdate(DeviceFilter.PAIRED);
            if (devices.size() == 0) {
                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - ERROR - no devices in update list!");
                terminate3();
                return;
            }

            // With true, devices outside 103800..104999 get RECOVERY_UPDATE mode, so each receives
            // a recovery request before its final one; devices already in that range get
            // NORMAL_UPDATE and only the final request.
            markDevicesPleaseWait(devices, true);

            if (allDevicesUnavailable(devices)) {
                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - ERROR - ALL devices in update list are IN-USE!");
                terminate3();
                return;
            }

            // Unlike the remote thread, this walk starts with selection. updateType stays null
            // until the first device reaches WEB_SERVER_START_STATE, so earlier log lines print
            // null.
            deviceState = UpdaterState.SELECT_DEVICE_TO_UPDATE_STATE;

            UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton - DeviceUpdaterThread2 startHostingUpdateFiles()");
            if (controllerSdk.getIpAddress().equals("0.0.0.0")) {
                controllerSdk.resetNetwork();
            }

            if (controllerSdk.getIpAddress().equals("0.0.0.0")) {
                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - Wrong IP address = " + controllerSdk.getIpAddress());
                terminate3();
                return;
            }

            startHostingUpdateFiles2();

            if ((notificationTarget != null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.areNotificationsEnabled())) {
                Intent mIntent = new Intent(context, UpdateNotificationService.class);
                context.startService(mIntent);
            }

            while (runState == 1) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - Thread Interrupted");
                }

                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Entering " + deviceState + " with mCurrentDevice = " + currentDeviceIndex);
                switch (deviceState) {
                    case WEB_SERVER_START_STATE: {
                        // The device's mode decides the request type: RECOVERY_UPDATE sends
                        // recovery and NORMAL_UPDATE sends the final archive; any other mode keeps
                        // the type used for the previous device.
                        UpdateMode updateMode = devices.get(currentDeviceIndex).getUpdateStatus();

                        switch (updateMode) {
                            case NORMAL_UPDATE:
                                updateType = UpdateType.NORMAL_UPDATE;
                                break;

                            case RECOVERY_UPDATE:
                                updateType = UpdateType.SYS0_UPDATE;
                                break;

                            default:
                                break;
                        }

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " In WEB_SERVER_START_STATE with mCurrentDevice = " + currentDeviceIndex);
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: CONNECT_TO_DEVICE_STATE, from: WEB_SERVER_START_STATE");
                        deviceState = UpdaterState.CONNECT_TO_DEVICE_STATE;
                        break;
                    }

                    case SELECT_DEVICE_TO_UPDATE_STATE:
                        // Unlike the remote selector, no mode or recovery-range filter applies:
                        // the next device that is unfinished and not at the bundled version is
                        // taken.
                        currentDeviceIndex = selectNextDeviceToUpdate(devices, currentDeviceIndex, currentGarraBexVersion);
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - selectNextDeviceToUpdate returned mCurrentDevice: " + currentDeviceIndex);

                        if (currentDeviceIndex >= 0) {
                            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: WEB_SERVER_START_STATE, from: SELECT_DEVICE_TO_UPDATE_STATE");
                            deviceState = UpdaterState.WEB_SERVER_START_STATE;
                        }
                        else if (currentDeviceIndex == -1) {
                            UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton -  " + updateType + " selectDeviceToUpdate returned -1! Moving to SEARCH_FOR_DEVICES_STATE");
                            deviceState = UpdaterState.SEARCH_FOR_DEVICES_STATE;
                        }
                        else if (currentDeviceIndex == -2) {
                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " SELECT_DEVICE_TO_UPDATE_STATE - ERROR from selectDeviceToUpdate move to FAILURE_STATE");
                            deviceState = UpdaterState.FAILURE_STATE;
                        }
                        break;

                    case CONNECT_TO_DEVICE_STATE:
                        // Pairing can take up to about 26 seconds inside connectToDevice; one
                        // failure is retried after ten seconds, and a second failure fails the
                        // device.
                        devices.get(currentDeviceIndex).setUpdateState(UpdateEnum.CONNECTING_DEVICE_FOR_UPDATE);

                        if (connectToDevice(devices.get(currentDeviceIndex))) {
                            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: SEND_UPDATE_MESSAGE_STATE, from: CONNECT_TO_DEVICE_STATE");
                            deviceState = UpdaterState.SEND_UPDATE_MESSAGE_STATE;
                        }
                        else {
                            // wait 10 seconds and retry once
                            try {
                                Thread.sleep(10000);
                            }
                            catch (InterruptedException e) {
                                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - Thread Interrupted");
                            }

                            if (connectToDevice(devices.get(currentDeviceIndex))) {
                                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: SEND_UPDATE_MESSAGE_STATE, from: CONNECT_TO_DEVICE_STATE");
                                deviceState = UpdaterState.SEND_UPDATE_MESSAGE_STATE;
                            }
                            else {
                                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: FAILURE_STATE, from: CONNECT_TO_DEVICE_STATE");
                                deviceState = UpdaterState.FAILURE_STATE;
                            }
                        }
                        break;

                    case SEND_UPDATE_MESSAGE_STATE:
                        // sendUpdateMessage returns false only for a null device, so the thread
                        // goes on to watch progress in either case.
                        if (sendUpdateMessage(updateType, devices.get(currentDeviceIndex)) == false) {
                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - sendUpdateMessage returned FALSE!");
                        }

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: PROGRESS_UPDATE_STATE, from: SEND_UPDATE_MESSAGE_STATE");
                        deviceState = UpdaterState.PROGRESS_UPDATE_STATE;

                        // The stall timer starts when the message is sent.
                        lastProgressTime = System.currentTimeMillis();
                        break;

                    case PROGRESS_UPDATE_STATE: {
                        UpdateStatus status = devices.get(currentDeviceIndex);
                        // Progress here comes from messages pushed in through putUpdateStatus and
                        // signalled through setUpdateRequestedLocked, not from polling the device.
                        boolean bProgressUpdated = checkProgressUpdate(status);

                        long currentTime = System.currentTimeMillis();
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - PROGRESS_UPDATE_STATE - bProgressUpdated: " + bProgressUpdated + ", currentTime: " + currentTime
                            + ", mLastTimeProgressWasUpdated: " + lastProgressTime + ", delta: " + (currentTime - lastProgressTime));

                        if (bProgressUpdated) {
                            lastProgressTime = currentTime;
                        }
                        else {
                            // no progress for 3 minutes counts as a failure
                            if ((updateType == UpdateType.SYS0_UPDATE) && (currentTime - lastProgressTime > 180000L)) {
                                status.setUpdateState(UpdateEnum.FAILURE);
                                status.setCurrentIndex(-668);
                            }
                            else if ((updateType != UpdateType.SYS0_UPDATE) && (currentTime - lastProgressTime > 180000L)) {
                                status.setUpdateState(UpdateEnum.FAILURE);
                                status.setCurrentIndex(-667);
                            }
                        }

                        // a recovery update reports through the recovery response
                        if (updateType == UpdateType.SYS0_UPDATE) {
                            // The recovery response arrives through putRecoveryResponse: the exact
                            // text success lets the update continue, any other text fails the
                            // device, and no response yet changes nothing.
                            String responseMessage = getRecoveryResponse(status.getDeviceId());
                            if (responseMessage != null) {
                                if (isSuccessMessage(responseMessage)) {
                                    UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton -  " + updateType + " SYS0 (Recovery) SUCCESS!");
                                }
                                else {
                                    UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " SYS0 (Recovery) Failed!");
                                    UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: FAILURE_STATE, from: PROGRESS_UPDATE_STATE");
                                    deviceState = UpdaterState.FAILURE_STATE;
                                }
                            }
                        }

                        // A failure wins over a reboot response. Otherwise, the device's id in the
                        // responses recorded by addResponse moves the thread to cleanup and shows
                        // the device as REBOOTING.
                        if (status.getUpdateState() == UpdateEnum.FAILURE) {
                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " Received FAILURE message from speaker!");
                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: FAILURE_STATE, from: PROGRESS_UPDATE_STATE");
                            deviceState = UpdaterState.FAILURE_STATE;
                        }
                        else if (hasRebootResponse(status)) {
                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " Reboot Response received!");
                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: CLEANUP_STATE, from: PROGRESS_UPDATE_STATE");
                            deviceState = UpdaterState.CLEANUP_STATE;

                            devices.get(currentDeviceIndex).setUpdateState(UpdateEnum.REBOOTING);
                        }
                        break;
                    }

                    case CLEANUP_STATE: {
                        // Unpairing zone 0 and waiting ten seconds before anything else frees the
                        // zone for the next pairing.
                        controllerSdk.unpairZone(ZoneId.ZONE_0);
                        controllerSdk.refreshDeviceList();
                        try {
                            Thread.sleep(10000);
                        }
                        catch (InterruptedException e) {
                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - Thread Interrupted");
                        }

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " cleaning common update variables in CLEANUP_STATE");
                        clearUpdateState();

                        // For a recovery device, the mode flips to NORMAL_UPDATE and the next
                        // state is WEB_SERVER_START_STATE for the same device. After the reboot
                        // wait it is paired again and sent the final update, and its next cleanup,
                        // now in NORMAL_UPDATE mode, moves on to the next device.
                        UpdateMode mode = devices.get(currentDeviceIndex).getUpdateStatus();
                        switch (mode) {
                            case NORMAL_UPDATE:
                                deviceState = UpdaterState.SELECT_DEVICE_TO_UPDATE_STATE;
                                break;

                            case RECOVERY_UPDATE:
                                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching TYPE to: NORMAL_UPDATE, from: SYS0_UPDATE");
                                devices.get(currentDeviceIndex).setUpdateStatus(UpdateMode.NORMAL_UPDATE);
                                deviceState = UpdaterState.WEB_SERVER_START_STATE;
                                // falls through to wait for the reboot

                            default:
                                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType
                                    + " In CLEANUP_STATE; going to wait for device to finish reboot. Sleep time: 60000");
                                try {
                                    // mode still holds the value read before the flip, so the
                                    // recovery check below runs for a device that was in
                                    // RECOVERY_UPDATE. For any other mode that reaches this branch
                                    // the check never runs, and the full wait ends in failure.
                                    Thread.sleep(60000);
                                }
                                catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                boolean bDeviceUpdated = false;
                                // Worked: one 60-second sleep plus up to 180 one-second polls
                                // gives the 240 seconds named in the log below.
                                for (int i = 0; i < 180; i++) {
                                    UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " CLEANUP_STATE loop for WAIT_FOR_DEVICE_REBOOT. i = " + i);

                                    if (mode == UpdateMode.RECOVERY_UPDATE) {
                                        // A version between 103800 and 104999 inclusive marks the
                                        // device RECOVERY_CREATED and ends the wait early.
                                        bDeviceUpdated = checkRecoveryCompletedForDevice(devices.get(currentDeviceIndex), 103800, 104999);
                                    }

                                    if (bDeviceUpdated) {
                                        break;
                                    }

                                    try {
                                        Thread.sleep(1000);
                                    }
                                    catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Without a recovery version in time, failure replaces the
                                // WEB_SERVER_START_STATE chosen above.
                                if (bDeviceUpdated == false) {
                                    UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " Device not found after reboot! Waited 240 for device "
                                        + currentDeviceIndex);
                                    UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: FAILURE_STATE, from: CLEANUP_STATE");
                                    deviceState = UpdaterState.FAILURE_STATE;
                                }
                                break;
                        }

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: " + deviceState + ", from: CLEANUP_STATE");
                        break;
                    }

                    case SEARCH_FOR_DEVICES_STATE:
                        // Nothing in this state selects a device again: the thread waits for the
                        // per-tick version checks to mark the remaining devices COMPLETE, and
                        // gives up after 360 ticks.
                        if (allDevicesFailed(devices)) {
                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton -  " + updateType + " All devices show failure!!! Terminating!!!");
                            terminate3();
                        }
                        else if (areAllUpdatedOrFailed(updateType, devices)) {
                            searchTimeouts = 0;

                            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + "completed with areAllUpdatedOrFailed");
                            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: COMPLETE_UPDATE_STATE, from: SEARCH_FOR_DEVICES_STATE");
                            deviceState = UpdaterState.COMPLETE_UPDATE_STATE;
                        }
                        else {
                            searchTimeouts++;
                            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " SEARCH_FOR_DEVICES_STATE counting timeout = " + searchTimeouts);

                            if (searchTimeouts > 360) {
                                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " SEARCH_FOR_DEVICES_STATE Passed Timeout!! Terminating!");

                                for (UpdateStatus update : devices) {
                                    if (update != null && !(update.getUpdateState() == UpdateEnum.COMPLETE || update.getUpdateState() == UpdateEnum.FAILURE
                                        || update.getUpdateState() == UpdateEnum.DEVICE_UNAVAILABLE || update.getUpdateState() == UpdateEnum.UPDATE_FAILED_TO_INITIALIZE)) {
                                        update.setUpdateState(UpdateEnum.TIMEOUT);
                                    }
                                }

                                terminate3();
                            }
                            else {
                                for (UpdateStatus update : devices) {
                                    if (update != null && !(update.getUpdateState() == UpdateEnum.COMPLETE || update.getUpdateState() == UpdateEnum.FAILURE
                                        || update.getUpdateState() == UpdateEnum.DEVICE_UNAVAILABLE || update.getUpdateState() == UpdateEnum.UPDATE_FAILED_TO_INITIALIZE)) {
                                        update.setSearchTimeout(searchTimeouts);
                                    }
                                }
                            }

                            // Every 30 seconds of SEARCH_FOR_DEVICES_STATE refresh the device list
                            int refreshMultiple = searchTimeouts % 30;
                            if (refreshMultiple == 0) {
                                controllerSdk.refreshDeviceList();
                            }
                        }
                        break;

                    case COMPLETE_UPDATE_STATE:
                        terminate3();
                        break;

                    case FAILURE_STATE:
                        // Failure also unpairs zone 0 and waits ten seconds, so a device left
                        // paired after a failed step does not block the next pairing.
                        devices.get(currentDeviceIndex).setUpdateState(UpdateEnum.FAILURE);

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Switching State to: SELECT_DEVICE_TO_UPDATE_STATE, from: FAILURE_STATE");
                        deviceState = UpdaterState.SELECT_DEVICE_TO_UPDATE_STATE;

                        controllerSdk.unpairZone(ZoneId.ZONE_0);
                        controllerSdk.refreshDeviceList();
                        try {
                            Thread.sleep(10000);
                        }
                        catch (InterruptedException e) {
                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - Thread Interrupted");
                        }

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " cleaning common update variables in FAILURE_STATE");
                        clearUpdateState();
                        break;

                    default:
                        break;
                }

                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton -  " + updateType + " Exiting with " + deviceState + " with mCurrentDevice = " + currentDeviceIndex);

                // check if this version is present now
                checkUpdateComplete(devices, currentGarraBexVersion);
            }

            // After the loop, the thread repeats its terminate cleanup and then decides whether a
            // remote thread should follow.
            releaseWakeLocks();

            stopHostingUpdateFiles2();

            if (notificationTarget != null) {
                Intent mIntent = new Intent(context, UpdateNotificationService.class);
                context.stopService(mIntent);
            }

            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - cleaning common update variables at end of thread");
            clearUpdateState();

            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - DeviceUpdaterThread2 - terminating UpdaterThreadId: " + threadStartTime);

            // now kick off remote device update, if remote device exists
            boolean bRemoteDeviceExist = createListOfDevicesToUpdate(DeviceFilter.REMOTE).size() > 0;

            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - DeviceUpdaterThread2 - terminating remoteUpdateExists: " + bRemoteDeviceExist);

            // Only the thread still registered in pairedUpdaterThread hands over. stopUpdate nulls
            // that field before terminating, so a stopped paired thread never starts a remote one.
            if (bRemoteDeviceExist && pairedUpdaterThread == this) {
                // Saves the paired thread's final list so getUpdateDevices keeps showing paired
                // results after this thread is gone.
                pairedDevices = getDevices();

                // The remote thread type follows updaterThreadType, as it does in startUpdate.
                if (updaterThreadType == UpdaterThreadType.MULTI_REMOTE_DEVICE_UPDATER_THREAD) {
                    multiRemoteUpdaterThread = new MultiRemoteUpdaterThread();
                    multiRemoteUpdaterThread.start();
                }
                else {
                    deviceUpdaterThread = new DeviceUpdaterThread();
                    deviceUpdaterThread.start();
                }
            }
        }
    }

    /**
     * Thread which updates all remote devices at the same time.
     */
    private class MultiRemoteUpdaterThread extends Thread
    {
        /** Runtime state */
        private int runState;

        /** Start time of the thread */
        private long startTimeMillis = System.currentTimeMillis();

        /** Device list */
        private final List<UpdateStatus> devices = new ArrayList<>();

        /** Sent state per device */
        private final Map sentStateMap = new HashMap();

        /** Time of the last change per device */
        private final Map sentTimeMap = new HashMap();

        /** Indicates if the thread was terminated externally */
        private boolean terminatedExternally = false;

        MultiRemoteUpdaterThread() {
        }

        /**
         * Logs the state of all devices that did not finish successfully.
         */
        private void logDeviceStatuses() {
            // Logs only devices that ended in FAILURE, UPDATE_FAILED_TO_INITIALIZE,
            // DEVICE_UNAVAILABLE or TIMEOUT; the error code printed is the value held in the
            // download-percentage slot.
            for (UpdateStatus device : devices) {
                UpdateEnum state = device.getUpdateState();
                if (state != UpdateEnum.FAILURE && state != UpdateEnum.UPDATE_FAILED_TO_INITIALIZE && state != UpdateEnum.DEVICE_UNAVAILABLE && state != UpdateEnum.TIMEOUT) {
                    continue;
                }
                MultiUpdateSentState multiUpdateSentEnum = (MultiUpdateSentState) sentStateMap.get(device.getRegion());
                // Every device got a timestamp when run started, so the unboxing finds a value;
                // the difference is the time since the device's last recorded change.
                long sentTime = (Long) sentTimeMap.get(device.getRegion());
                long timeoutValue = System.currentTimeMillis() - sentTime;
                String logEntryBody = String.format("Device ID: %s, Update Status: %s, Original Caprica: %s, Update Type: %s, Download Percentage (Error code): %s, "
                        + "multiUpdateSentEnum: %s, timeoutValue: %s",
                    device.getRegion(), state, device.getOriginalVersion(), device.getUpdateStatus(), Integer.valueOf(device.getCurrentIndex()), multiUpdateSentEnum,
                    Long.valueOf(timeoutValue));
                UpdateLog.logException(new UpdateLogEntry(logEntryBody));
            }
        }

        List getDevices() {
            return devices;
        }

        boolean isRunning() {
            return runState == 1;
        }

        /**
         * Lets this thread leave its loop.
         *
         * @param externallyTerminated indicates if the termination was caused by external request.
         */
        public void terminate5(boolean externallyTerminated) {
            // Same cleanup as the other threads; externallyTerminated decides whether run sends
            // cancel requests after the loop.
            UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - terminated! - terminatedExternally" + externallyTerminated);

            terminatedExternally = externallyTerminated;

            releaseWakeLocks();

            stopHostingUpdateFiles2();

            if (notificationTarget != null) {
                Intent mIntent = new Intent(context, UpdateNotificationService.class);
                context.stopService(mIntent);
            }

            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - cleaning common update variables in terminate()");

            clearUpdateState();

            runState = 0;
        }

        @Override
        public void run() {
            // Marked running first so isUpdaterThreadRunning sees this thread from the start.
            runState = 1;

            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - starting UpdaterThreadId: " + startTimeMillis);

            acquireWakeLocks();

            // The list is read before unpairing, from the zone-0 devices as they are at this
            // moment; an empty result ends the thread.
            List updatableDevices = createListOfDevicesToUpdate(DeviceFilter.REMOTE);

            if (updatableDevices.size() == 0) {
                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - ERROR - no devices in update list!");
                terminate5(false);
                return;
            }

            // The field is final, so the contents are replaced rather than the list itself, and
            // getDevices keeps returning the same object.
            devices.clear();
            devices.addAll(updatableDevices);

            // Gives each device a start timestamp and a first sent state based on its original
            // version; a device that matches no branch gets no sent state.
            for (UpdateStatus device : devices) {
                sentTimeMap.put(device.getRegion(), System.currentTimeMillis());
                if (device.getProduct() == DeviceModel.CAPRICA5) {
                    // digitsOnly drops separators before parsing; an unreadable version parses to
                    // -1, which is below any bundled version.
                    int originalProductVersion = parseVersion(digitsOnly(device.getOriginalVersion()));

                    // a device in SYS0 mode only needs the final update
                    if (originalProductVersion <= 50108255 && originalProductVersion >= 50104001) {
                        // Worked: a Caprica5 device at 50106000 lies between 50104001 and
                        // 50108255, so it goes straight to the final request.
                        sentStateMap.put(device.getRegion(), MultiUpdateSentState.NOT_SENT_FINAL_UPDATE);
                    }
                    else if (originalProductVersion < caprica5GarraBexVersion) {
                        sentStateMap.put(device.getRegion(), MultiUpdateSentState.NOT_SENT_RECOVERY_UPDATE);
                    }
                }
                else {
                    int originalProductVersion = parseVersion(digitsOnly(device.getOriginalVersion()));

                    // a device in SYS0 mode only needs the final update
                    if (originalProductVersion <= 104999 && originalProductVersion >= 103800) {
                        // Worked: an original version whose digits read 104100 lies in
                        // 103800..104999 and starts at the final request, while one reading
                        // 300500, with a bundled version of 870100, starts with recovery.
                        sentStateMap.put(device.getRegion(), MultiUpdateSentState.NOT_SENT_FINAL_UPDATE);
                    }
                    else if (originalProductVersion < currentGarraBexVersion) {
                        sentStateMap.put(device.getRegion(), MultiUpdateSentState.NOT_SENT_RECOVERY_UPDATE);
                    }
                    // only the MCU needs updating for this device
                    else if (targetNeedsMcuUpdate(device)) {
                        // Reached only when the firmware is at or above the bundled version, so
                        // only the MCU request is sent.
                        sentStateMap.put(device.getRegion(), MultiUpdateSentState.NOT_SENT_MCU_UPDATE);
                    }
                }
            }

            // With false, every device gets NORMAL_UPDATE mode and PLEASE_WAIT; in this thread the
            // sent states, not the mode, drive the requests.
            markDevicesPleaseWait(devices, false);

            // Indexes 0 through 15 are unpaired only when some zone exists, followed by a refresh
            // and a wait.
            if (controllerSdk.getZoneCount() > 0) {
                // Prior to running, we unpair all.
                for (int i = 0; i < 16; ++i) {
                    controllerSdk.unpairZone(controllerSdk.getZoneAt(i));
                }

                controllerSdk.refreshDeviceList();
                // wait until the network data is fresh again
                for (int i = 0; i < 60; ++i) {
                    // Polls once a second, for up to 60 seconds, until the controller reports
                    // fresh network data, then waits ten more seconds; SystemClock.sleep does not
                    // throw when the thread is interrupted.
                    SystemClock.sleep(1000);
                    boolean networkDataIsStale = controllerSdk.isNetworkDataStale();
                    UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - sleeping i: " + i + ", networkDataIsStale? " + networkDataIsStale);
                    if (!networkDataIsStale) {
                        break;
                    }
                }

                SystemClock.sleep(10000);
            }

            if (allDevicesUnavailable(devices)) {
                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - ERROR - ALL devices in update list are IN-USE!");
                terminate5(false);
                return;
            }

            UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - startHostingUpdateFiles()");
            if (controllerSdk.getIpAddress().equals("0.0.0.0")) {
                controllerSdk.resetNetwork();
            }

            if (controllerSdk.getIpAddress().equals("0.0.0.0")) {
                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - Wrong IP address = " + controllerSdk.getIpAddress());
                terminate5(false);
                return;
            }

            startHostingUpdateFiles2();

            if ((notificationTarget != null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.areNotificationsEnabled())) {
                Intent mIntent = new Intent(context, UpdateNotificationService.class);
                context.startService(mIntent);
            }

            // Each tick sleeps two seconds and then runs four steps in a fixed order: send pending
            // requests, poll progress and refresh timestamps, advance devices whose version
            // arrived, and fail devices idle for too long. Polling comes before the timeout check,
            // so a device that just reported progress is not failed.
            while (runState == 1) {
                try {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e) {
                    UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - Thread Interrupted");
                }

                // Sends remote devices the update message if not sent yet.
                sendRemoteUpdateMessageIfNotSent(devices, sentStateMap, sentTimeMap);
                // Check the status messages from remote devices.
                checkAllRemoteProgress(devices, sentTimeMap);
                // Move to the next state given current version and previous state.
                checkSentStateTransitions(devices, sentStateMap, sentTimeMap);
                // Checks if a device has taken too long.
                checkAllDeviceTimeouts(devices, sentStateMap, sentTimeMap);

                // allDevicesFinished counts TIMEOUT as finished, along with COMPLETE and the
                // failure states; an empty list would also count as finished, but run has already
                // returned in that case.
                if (allDevicesFinished(devices)) {
                    logDeviceStatuses();
                    UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - checkAllDeviceCompleteOrFailed returned TRUE. Exiting update!");
                    terminate5(false);
                }
            }

            // Publishes the final list so getUpdateDevices keeps showing remote results after this
            // thread ends.
            remoteDevices = getDevices();

            releaseWakeLocks();

            stopHostingUpdateFiles2();

            if (notificationTarget != null) {
                Intent mIntent = new Intent(context, UpdateNotificationService.class);
                context.stopService(mIntent);
            }

            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - cleaning common update variables at end of thread");

            clearUpdateState();

            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - terminating UpdaterThreadId: " + startTimeMillis);

            if (terminatedExternally) {
                for (UpdateStatus device : devices) {
                    UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - requesting remote cancel update on " + device.getModelName()
                        + ", id: " + device.getRegion());
                    requestRemoteCancelUpdate(device.getData());
                }
            }
        }
    }

    /**
     * Paths of the update files copied to external storage.
     */
    private class UpdatePaths
    {
        /**
         * Absolute paths of the copies in external storage, as returned by
         * copyUpdateFilesToSdCard; startHostingUpdateFiles2 registers each one under a fixed
         * hosted name.
         */
        private final String playcastPath;
        private final String recoveryPlaycastPath;
        private final String system5Path;
        private final String gc4a5Path;
        private final String recovery5Path;
        private final String reservedPath1;
        private final String reservedPath2;
        private final String reservedPath3;
        /**
         * Filled by putMcuPath, with one entry per MCU product id.
         */
        private final Map mcuPaths;

        private UpdatePaths(String playcastPath, String recoveryPlaycastPath, String system5Path, String gc4a5Path, String recovery5Path) {
            this.playcastPath = playcastPath;
            this.recoveryPlaycastPath = recoveryPlaycastPath;
            this.system5Path = system5Path;
            this.gc4a5Path = gc4a5Path;
            this.recovery5Path = recovery5Path;
            reservedPath1 = "";
            reservedPath2 = "";
            reservedPath3 = "";
            mcuPaths = new HashMap();
        }

        String getGc4a5Path() {
            return gc4a5Path;
        }

        String getSystem5Path() {
            return system5Path;
        }

        String getRecovery5Path() {
            return recovery5Path;
        }

        /**
         * Returns null for an id without a stored path; startHostingUpdateFiles2 then skips
         * hosting that id.
         */
        String getMcuPath(String productId) {
            return (String) mcuPaths.get(productId);
        }

        String getPlaycastPath() {
            return playcastPath;
        }

        String getRecoveryPlaycastPath() {
            return recoveryPlaycastPath;
        }

        void putMcuPath(String productId, String path) {
            mcuPaths.put(productId, path);
        }
    }

    /**
     * Host address plus the same relative name that startHostingUpdateFiles2 registers, so the URL
     * sent to a device names the hosted recovery5 archive.
     */
    private String getRecoveryZipUrl() {
        return WebServerManager.getInstance().getHostAddress() + "recovery/recovery5.zip";
    }

    // Tell everyone we are ready to serve the update files out
    private void startHostingUpdateFiles2() {
        // Must run before any request that names these URLs; each thread calls it once, after its
        // device list and network checks.
        UpdateLog.logVerbose(logTag, "startHostingUpdateFiles()");

        // Copying first deletes old copies and then writes fresh ones; when expansion files are in
        // use but the version resource is missing, this throws IllegalStateException.
        UpdatePaths paths = copyUpdateFilesToSdCard();

        WebServerManager wsm = WebServerManager.getInstance();

        String fileName = "normal/playcast.zip";
        String filePath = paths.getPlaycastPath();
        // The URL is built only for the log line; the web server is given just the name and the
        // path.
        String fileUrl = getPlaycastUrl();

        UpdateLog.logVerbose(logTag, "startHostingUpdateFiles() - filename: " + fileName + ", path: " + filePath + ", address: " + fileUrl);
        wsm.addFile(fileName, filePath);

        fileName = "recovery/playcast.zip";
        filePath = paths.getRecoveryPlaycastPath();
        fileUrl = getRecoveryPlaycastUrl();

        UpdateLog.logVerbose(logTag, "startHostingUpdateFiles() - filename: " + fileName + ", path: " + filePath + ", address: " + fileUrl);
        wsm.addFile(fileName, filePath);

        fileName = "normal/system5.zip";
        filePath = paths.getSystem5Path();
        fileUrl = getSystem5Url();

        UpdateLog.logVerbose(logTag, "startHostingUpdateFiles() - filename: " + fileName + ", path: " + filePath + ", address: " + fileUrl);
        wsm.addFile(fileName, filePath);

        fileName = "normal/gc4a5.zip";
        filePath = paths.getGc4a5Path();
        fileUrl = getCastUrl();

        UpdateLog.logVerbose(logTag, "startHostingUpdateFiles() - filename: " + fileName + ", path: " + filePath + ", address: " + fileUrl);
        wsm.addFile(fileName, filePath);

        fileName = "recovery/recovery5.zip";
        filePath = paths.getRecovery5Path();
        fileUrl = getRecoveryZipUrl();

        UpdateLog.logVerbose(logTag, "startHostingUpdateFiles() - filename: " + fileName + ", path: " + filePath + ", address: " + fileUrl);
        wsm.addFile(fileName, filePath);

        // Each MCU archive is hosted as the product id plus .zip, the same name getDeviceUpdateUrl
        // builds for that id.
        Iterator i = mcuProductIds.iterator();
        while (i.hasNext()) {
            String productId = (String) i.next();

            fileName = productId + ".zip";
            filePath = paths.getMcuPath(productId);
            fileUrl = getDeviceUpdateUrl(productId);

            UpdateLog.logVerbose(logTag, "startHostingUpdateFiles() - filename: " + fileName + ", path: " + filePath + ", address: " + fileUrl);
            if (filePath != null) {
                wsm.addFile(fileName, filePath);
            }
        }
    }

    /**
     * Stops hosting the update files and removes them from external storage.
     */
    void stopHostingUpdateFiles2() {
        // Removes every name startHostingUpdateFiles2 may have registered, including MCU names
        // that were never added, then deletes the copies. The terminate methods, the ends of the
        // threads and stopUpdate all call it, so it runs several times per update.
        UpdateLog.logVerbose(logTag, "stopHostingUpdateFiles()");

        WebServerManager wsm = WebServerManager.getInstance();

        String path = "normal/playcast.zip";
        wsm.removeFile(path);
        UpdateLog.logVerbose(logTag, "stopHostingUpdateFiles() - filename: " + path);

        path = "recovery/playcast.zip";
        wsm.removeFile(path);
        UpdateLog.logVerbose(logTag, "stopHostingUpdateFiles() - filename: " + path);

        path = "normal/system5.zip";
        wsm.removeFile(path);
        UpdateLog.logVerbose(logTag, "stopHostingUpdateFiles() - filename: " + path);

        path = "normal/gc4a5.zip";
        wsm.removeFile(path);
        UpdateLog.logVerbose(logTag, "stopHostingUpdateFiles() - filename: " + path);

        path = "recovery/recovery5.zip";
        wsm.removeFile(path);
        UpdateLog.logVerbose(logTag, "stopHostingUpdateFiles() - filename: " + path);

        for (String productId : (Set<String>) mcuProductIds) {
            path = productId + ".zip";
            wsm.removeFile(path);
            UpdateLog.logVerbose(logTag, "stopHostingUpdateFiles() - filename: " + path);
        }

        removeUpdateFilesFromSdCard();
    }

    private String getDeviceVersion(String deviceId) {
        // The controller's reply is cast to String. Callers strip it to digits and parse it, so a
        // null reply ends up as version -1.
        return (String) controllerSdk.dispatchCommand(4100003, UPDATE_MANAGER_TOKEN, deviceId);
    }

    private String getRecoveryResponse(String deviceId) {
        // Returns null when no response was stored for the id; clearUpdateState empties the map
        // between devices.
        if (recoveryResponses.containsKey(deviceId)) {
            String retString = (String) recoveryResponses.get(deviceId);
            UpdateLog.logVerbose(logTag, "getDeviceUpdateRecoveryResponseMessageStatus - " + retString);
            return retString;
        }

        return null;
    }

    private String getDeviceUpdateUrl(String productId) {
        // Worked: an alias id is first replaced by its base id, so the URL names the base id's
        // archive, which matches the name it is hosted under.
        String convertedProductId = convertProductId(productId);

        return WebServerManager.getInstance().getHostAddress() + convertedProductId + ".zip";
    }

    /**
     * Acquire the wakelocks for WiFi and CPU as both are necessary to complete updates.
     * If the CPU wakelock is already held, it is released and a new one is obtained.
     */
    private synchronized void acquireWakeLocks() {
        // Synchronized, so two threads cannot create or swap the locks at the same time.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // A CPU lock that is already held is released and replaced by a new one, so each call
        // leaves one freshly acquired lock. acquire() has no timeout, so the lock is held until
        // releaseWakeLocks.
        if (cpuWakeLock == null) {
            cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.solrovia.garrabex.sdk.updatecpulock");
        }

        if (cpuWakeLock != null) {
            if (!cpuWakeLock.isHeld()) {
                cpuWakeLock.acquire();
            }
            else {
                cpuWakeLock.release();
                cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.solrovia.garrabex.sdk.updatecpulock");
                cpuWakeLock.acquire();
            }
        }

        // The Wi-Fi lock uses the high-performance mode, is created once, and is acquired only if
        // not already held; the log line records whether it is now held.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        if (wm != null) {
            if (wifiLock == null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.solrovia.garrabex.sdk.updatewifilock");
            }

            if (wifiLock != null) {
                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
                UpdateLog.logWarning(logTag, "Update - takeWiFiWakeLocks - Wifi Lock held? " + wifiLock.isHeld());
            }
        }
    }

    private String getPlaycastUrl() {
        return WebServerManager.getInstance().getHostAddress() + "normal/playcast.zip";
    }

    /**
     * Verify that the necessary update files exist and update updateFilesPresent accordingly.
     */
    private void verifyUpdateFilesExist() {
        // Without a context, updateFilesPresent is false, which blocks every update list.
        if (context != null) {
            boolean bIsUsingExpansionFile;
            try {
                // The flag is looked up by resource name at run time. If no such boolean resource
                // exists, getBoolean throws and the check falls back to reading assets.
                int resId = context.getResources().getIdentifier("isGarraBexUsingExpansion", "bool", context.getPackageName());
                bIsUsingExpansionFile = context.getResources().getBoolean(resId);
            }
            catch (Exception e) {
                UpdateLog.logInfo(logTag, "verifyUpdateFilesExist - Failed to get R.bool.isGarraBexUsingExpansion");
                bIsUsingExpansionFile = false;
            }

            UpdateLog.logDebug(logTag, "verifyUpdateFilesExist - bIsUsingExpansionFile: " + bIsUsingExpansionFile);

            if (bIsUsingExpansionFile) {
                // files in an expansion file are assumed to be present
                updateFilesPresent = true;
            }
            else {
                AssetManager assetManager = context.getAssets();

                try {
                    UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton - verifyUpdateFilesExist - Entered to check");
                    // Opening the asset is enough to prove it exists; the stream is closed at
                    // once.
                    InputStream fileStream = assetManager.open("playcast.zip");
                    updateFilesPresent = true;
                    fileStream.close();
                }
                catch (IOException e) {
                    UpdateLog.logInfo(logTag, "verifyUpdateFilesExist - IOException on open( playcast.zip )");
                    updateFilesPresent = false;
                }

                boolean bCanOpenCaprica5File;
                try {
                    UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton - verifyUpdateFilesExist - Entered to check");
                    assetManager.open("system5.zip").close();
                    bCanOpenCaprica5File = true;
                }
                catch (IOException e) {
                    UpdateLog.logInfo(logTag, "verifyUpdateFilesExist - IOException on open( system5.zip )");
                    bCanOpenCaprica5File = false;
                }

                boolean bCanOpenCastFile;
                try {
                    UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton - verifyUpdateFilesExist - Entered to check");
                    assetManager.open("gc4a5.zip").close();
                    bCanOpenCastFile = true;
                }
                catch (IOException e) {
                    UpdateLog.logInfo(logTag, "verifyUpdateFilesExist - IOException on open( gc4a5.zip )");
                    bCanOpenCastFile = false;
                }

                // True only when all three archives open; the recovery and MCU archives are not
                // checked here.
                if (updateFilesPresent) {
                    updateFilesPresent = bCanOpenCaprica5File && bCanOpenCastFile;
                }
            }

            UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton - verifyUpdateFilesExist - boolean is " + updateFilesPresent);
        }
        else {
            updateFilesPresent = false;
        }
    }

    private int getNotificationTextRes() {
        return this.notificationTextRes;
    }

    private int getNotificationIconRes() {
        return this.notificationIconRes;
    }

    private int getNotificationTitleRes() {
        return this.notificationTitleRes;
    }

    private String getRecoveryPlaycastUrl() {
        return WebServerManager.getInstance().getHostAddress() + "recovery/playcast.zip";
    }

    /**
     * Returns the live list. hasRebootResponse iterates it while holding the same monitor, and
     * addResponse and clearUpdateState change it under that monitor too.
     */
    private synchronized ArrayList getPendingResponses() {
        return pendingResponses;
    }

    /**
     * Queries the update status of a device.
     *
     * @param group the device
     * @return a string describing its status or null
     */
    private String getDeviceStatus(DeviceGroup group) {
        // Asks the controller about the group's paired host id. The reply text, such as
        // Downloading followed by a colon and a percentage, is parsed by checkRemoteProgressUpdate
        // and checked by the remote thread's progress state.
        return (String) controllerSdk.dispatchCommand(4100007, UPDATE_MANAGER_TOKEN, group.getPairedHostId());
    }

    /**
     * Indicates if all items have failed or are unavailable.
     */
    private boolean allDevicesFailed(List<UpdateStatus> itemList) {
        // TIMEOUT and in-progress states count as not failed; an empty list returns true.
        for (int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).getUpdateState() != UpdateEnum.DEVICE_UNAVAILABLE
                && itemList.get(i).getUpdateState() != UpdateEnum.FAILURE
                && itemList.get(i).getUpdateState() != UpdateEnum.UPDATE_FAILED_TO_INITIALIZE) {
                return false;
            }
        }

        return true;
    }

    private synchronized HashMap getUpdateStatusMap() {
        return updateStatusMap;
    }

    /**
     * Indicates if all items of the matching update mode are in some final state.
     *
     * @param updateType the type of update.
     * @param itemList   the list of potential updates.
     * @return true if all items are in some final state.
     */
    private boolean areAllUpdatedOrFailed(UpdateType updateType, List<UpdateStatus> itemList) {
        // Both update types map to NORMAL_UPDATE mode, so only devices in that mode are checked,
        // and devices in other modes never hold up the result.
        UpdateMode updateMode = UpdateMode.NOT_UPDATING;

        switch (updateType) {
            case SYS0_UPDATE:
                updateMode = UpdateMode.NORMAL_UPDATE;
                break;

            case NORMAL_UPDATE:
                updateMode = UpdateMode.NORMAL_UPDATE;
                break;

            default:
                break;
        }

        // A device counts as finished when it is COMPLETE, RECOVERY_CREATED, DEVICE_UNAVAILABLE,
        // FAILURE or UPDATE_FAILED_TO_INITIALIZE. For example, one device still DOWNLOADING makes
        // the result false, and so does one in TIMEOUT.
        for (int i = 0; i < itemList.size(); i++) {
            if ((itemList.get(i).getUpdateStatus() == updateMode)
                && itemList.get(i).getUpdateState() != UpdateEnum.COMPLETE
                && itemList.get(i).getUpdateState() != UpdateEnum.RECOVERY_CREATED
                && itemList.get(i).getUpdateState() != UpdateEnum.DEVICE_UNAVAILABLE
                && itemList.get(i).getUpdateState() != UpdateEnum.FAILURE
                && itemList.get(i).getUpdateState() != UpdateEnum.UPDATE_FAILED_TO_INITIALIZE) {
                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - areAllUpdatedOrFailed - returning false(2) for reasons - Type: " + itemList.get(i).getUpdateStatus()
                    + ", Status: " + itemList.get(i).getUpdateState() + " while in " + updateMode + " for " + itemList.get(i).getModelName());
                return false;
            }
        }

        return true;
    }

    /**
     * Indicates if the device is a speaker with an active AUX-IN.
     */
    private boolean isSpeakerWithAuxIn(UpdateStatus device) {
        // Null counts as no AUX-IN; callers only log the result and still update the device.
        return device != null && controllerSdk.hasAuxIn(device.getData()) && DeviceRole.SPEAKER == device.getDeviceRole();
    }

    /**
     * Indicates if every device reached a final state.
     */
    private boolean allDevicesFinished(List<UpdateStatus> itemList) {
        // Unlike areAllUpdatedOrFailed, this counts TIMEOUT as finished; an empty list returns
        // true.
        for (UpdateStatus device : itemList) {
            if (device.getUpdateState() != UpdateEnum.COMPLETE && device.getUpdateState() != UpdateEnum.FAILURE
                && device.getUpdateState() != UpdateEnum.UPDATE_FAILED_TO_INITIALIZE && device.getUpdateState() != UpdateEnum.DEVICE_UNAVAILABLE
                && device.getUpdateState() != UpdateEnum.TIMEOUT) {
                return false;
            }
        }

        return true;
    }

    /**
     * Indicates if the model id belongs to a Caprica5 device.
     */
    private boolean isCaprica5Model(String model) {
        // Exact string match against four model ids, so the same id written any other way, for
        // example with surrounding spaces, is not recognised.
        return model.equals("7") || model.equals("8") || model.equals("9") || model.equals("10");
    }

    /**
     * Fails devices that have not made progress for 6 minutes.
     */
    private void checkAllDeviceTimeouts(List<UpdateStatus> devices, Map sentStateMap, Map sentTimeMap) {
        // Each device's sent state picks its timeout class: recovery states use the recovery code,
        // finished states get no timeout, and every other state, final and MCU ones included, uses
        // the normal code.
        long currentTimeMillis = System.currentTimeMillis();
        for (UpdateStatus device : devices) {
            long lastTime = (Long) sentTimeMap.get(device.getRegion());
            MultiUpdateSentState sentState = (MultiUpdateSentState) sentStateMap.get(device.getRegion());
            UpdateType updateTypeEnum;
            switch (sentState) {
                case NOT_SENT_RECOVERY_UPDATE:
                case SENT_RECOVERY_UPDATE:
                    updateTypeEnum = UpdateType.SYS0_UPDATE;
                    break;

                case UPDATE_FAILED:
                case UPDATE_COMPLETE:
                    updateTypeEnum = null;
                    break;

                default:
                    updateTypeEnum = UpdateType.NORMAL_UPDATE;
                    break;
            }

            // Worked: a device last touched 360,001 ms ago is past the 360,000 ms limit (six
            // minutes) and is failed. The timestamp is refreshed on each send, progress change and
            // state advance.
            long difference = currentTimeMillis - lastTime;
            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - checkAllDeviceTimeout - " + device.getModelName()
                + ", difference: " + (difference / 1000L) + " sec, updateTypeEnum: " + updateTypeEnum);

            if (updateTypeEnum == UpdateType.SYS0_UPDATE && difference > 360000L) {
                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - checkAllDeviceTimeout - " + device.getModelName()
                    + " - SYS0_UPDATE FAILED!");
                device.setUpdateState(UpdateEnum.FAILURE);
                // -668 marks a recovery timeout and -667 a normal one, the same codes the
                // sequential threads use for stalls.
                device.setCurrentIndex(-668);
                sentStateMap.put(device.getRegion(), MultiUpdateSentState.UPDATE_FAILED);
                continue;
            }

            if (updateTypeEnum == UpdateType.NORMAL_UPDATE && difference > 360000L) {
                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - checkAllDeviceTimeout - " + device.getModelName()
                    + " - NORMAL_UPDATE FAILED!");
                device.setUpdateState(UpdateEnum.FAILURE);
                device.setCurrentIndex(-667);
                sentStateMap.put(device.getRegion(), MultiUpdateSentState.UPDATE_FAILED);
            }
        }
    }

    /**
     * Indicates if the model id belongs to a device without MCU update.
     */
    private boolean isNonMcuModel(String model) {
        // Exact string match against five model ids, for which isMcuUpdateRequired always answers
        // false.
        return model.equals("13") || model.equals("14") || model.equals("15") || model.equals("16") || model.equals("17");
    }

    /**
     * Queries the progress of every device and records the time of any progress.
     */
    private void checkAllRemoteProgress(List<UpdateStatus> devices, Map sentTimeMap) {
        // Each device is polled through the controller on every tick; progress refreshes its
        // timestamp, so the six-minute limit counts from the last change.
        for (UpdateStatus device : devices) {
            boolean progressUpdated = checkRemoteProgressUpdate(device);
            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - checkAllRemoteProgressUpdate - " + device.getModelName()
                + ", progressUpdated: " + progressUpdated);
            if (progressUpdated) {
                sentTimeMap.put(device.getRegion(), System.currentTimeMillis());
            }
        }
    }

    /**
     * Indicates if all passed items are unavailable.
     *
     * @param itemList The list that might have items inside it that indicate they are unavailable
     * @return True if all passed items are unavailable; otherwise false.
     */
    private boolean allDevicesUnavailable(List<UpdateStatus> itemList) {
        // A null list counts as all unavailable, null entries are skipped, and an empty list also
        // returns true.
        if (itemList == null) {
            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - checkIfAllDevicesAreUnavailable - parameter NULL!");
            return true;
        }

        boolean bAreAllUnavailable = true;

        for (UpdateStatus itemStatus : itemList) {
            if (itemStatus != null && itemStatus.getUpdateState() != UpdateEnum.DEVICE_UNAVAILABLE) {
                bAreAllUnavailable = false;
            }
        }

        return bAreAllUnavailable;
    }

    /**
     * Indicates if any updater thread is in its running state.
     */
    private boolean isUpdaterThreadRunning() {
        // Reads runState directly rather than isAlive, so this is true from the start of run until
        // a terminate call; connectToDevice therefore stops waiting as soon as the update is
        // stopped.
        return (deviceUpdaterThread != null && deviceUpdaterThread.runState == 1)
            || (pairedUpdaterThread != null && pairedUpdaterThread.runState == 1)
            || (multiRemoteUpdaterThread != null && multiRemoteUpdaterThread.runState == 1);
    }

    /**
     * Checks if the MCU of the device reached the bundled MCU version and marks it complete.
     */
    private boolean checkMcuUpdateComplete(UpdateStatus status) {
        // The product id comes from the group's name after alias conversion; only ids in
        // mcuProductIds can be marked complete.
        String productId = convertProductId(status.getData().getName());
        boolean updated = false;

        if (mcuProductIds.contains(productId)) {
            // Version parts are looked up by the device's region string; anything other than
            // exactly two parts leaves the device unchanged.
            int[] versionParts = controllerSdk.getVersionParts(status.getRegion());

            if (versionParts != null && versionParts.length == 2) {
                int firstPart = versionParts[0];
                int secondPart = versionParts[1];
                Pair mcuVersion = (Pair) mcuVersions.get(productId);

                // The bundled pair is compared crosswise: its major must equal part 1 and its
                // minor part 0. Worked: bundled (3, 7) with parts [7, 3] completes, while parts
                // [3, 7] do not.
                if (mcuVersion != null && ((Integer) mcuVersion.first).intValue() == secondPart && ((Integer) mcuVersion.second).intValue() == firstPart) {
                    status.setUpdateState(UpdateEnum.COMPLETE);
                    updated = true;
                }
            }
        }

        return updated;
    }

    /**
     * Checks to see if a given device has been properly updated.
     *
     * @param deviceId      the id of the device to check.
     * @param targetVersion the version we're looking to validate.
     * @return a boolean result indicating if the device's version == target version.
     */
    private boolean isProperlyUpdated(String deviceId, int targetVersion) {
        // The version goes through digitsOnly and parseVersion, so separators are ignored. Worked:
        // a reported 8.70.100 becomes 870100 and matches a target of 870100. A -1 target, a null
        // id or an unreadable version returns false.
        boolean updated = false;

        if (deviceId != null && targetVersion != -1) {
            int deviceVersion;
            try {
                deviceVersion = parseVersion(digitsOnly(getDeviceVersion(deviceId)));
            }
            catch (NullPointerException e) {
                return false;
            }

            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - In isProperlyUpdated - ID: " + deviceId + ", Version: " + deviceVersion + ", looking for: " + targetVersion);

            if ((deviceVersion != -1) && (deviceVersion == targetVersion)) {
                updated = true;
            }
        }

        return updated;
    }

    /**
     * Check to see if the expected recovery versions have been created.
     *
     * @param deviceList         the list of devices to check.
     * @param targetVersionStart the lower boundary of the recovery version.
     * @param targetVersionEnd   the upper boundary of the recovery version.
     */
    private void checkRecoveryCompleted(List<UpdateStatus> deviceList, int targetVersionStart, int targetVersionEnd) {
        // Each device's version is queried on every call, and any device in range is set to
        // RECOVERY_CREATED whatever its previous state was.
        if (deviceList == null) {
            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - checkIfRecoveryCompleted - null parameter");
            return;
        }

        for (UpdateStatus currentDevice : deviceList) {
            if (currentDevice != null && isVersionInRange(currentDevice.getDeviceId(), targetVersionStart, targetVersionEnd)) {
                UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton - checkIfRecoveryCompleted - device: " + currentDevice.getModelName() + " being set to RECOVERY_CREATED!");
                currentDevice.setUpdateState(UpdateEnum.RECOVERY_CREATED);
            }
        }
    }

    /**
     * Checks to see if the version of a given device is within a specified range (inclusive).
     *
     * @param deviceId    the id of the device to check.
     * @param targetStart the lower boundary of the range.
     * @param targetEnd   the upper boundary of the range.
     * @return a boolean result indicating if target start <= version <= target end.
     */
    private boolean isVersionInRange(String deviceId, int targetStart, int targetEnd) {
        // Both ends are inclusive: with bounds 103800 and 104999, both of those values are in
        // range and 105000 is not. A -1 bound or an unreadable device version returns false.
        boolean inRange = false;

        if (deviceId != null && targetStart != -1 && targetEnd != -1) {
            int deviceVersion;
            try {
                deviceVersion = parseVersion(digitsOnly(getDeviceVersion(deviceId)));
            }
            catch (NullPointerException e) {
                return false;
            }

            UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton - In isProperlyUpdated - ID: " + deviceId
                + ", Version: " + deviceVersion + ", looking for between: " + targetStart + " - " + targetEnd);

            if ((deviceVersion != -1) && (deviceVersion >= targetStart && deviceVersion <= targetEnd)) {
                inRange = true;
            }
        }

        return inRange;
    }

    /**
     * Check to see if the expected recovery version has been attained for the device.
     */
    private boolean checkRecoveryCompletedForDevice(UpdateStatus currentDevice, int targetVersionStart, int targetVersionEnd) {
        // As a side effect, sets RECOVERY_CREATED when the version is in range, which
        // areAllUpdatedOrFailed then counts as finished.
        if (currentDevice != null && isVersionInRange(currentDevice.getDeviceId(), targetVersionStart, targetVersionEnd)) {
            UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton - checkIfRecoveryCompleted - device: " + currentDevice.getModelName() + " being set to RECOVERY_CREATED!");
            currentDevice.setUpdateState(UpdateEnum.RECOVERY_CREATED);
            return true;
        }

        return false;
    }

    private boolean isSuccessMessage(String responseMessage) {
        // Exact, case-sensitive comparison, so Success, or success followed by whitespace, counts
        // as a failure.
        return responseMessage.contentEquals("success");
    }

    /**
     * Gets the current update request state and clears it.
     *
     * @return the state of the updateRequested variable before resetting the value to false.
     */
    private synchronized boolean consumeUpdateRequest() {
        // The test and the clear happen under the singleton's monitor, as does
        // setUpdateRequestedLocked, so no flag set in between can be lost. Several messages that
        // arrive between checks are consumed as one; the map keeps only the latest status per
        // device.
        if (updateRequested) {
            updateRequested = false;
            return true;
        }

        return false;
    }

    /**
     * Check to see if the update has been completed for a list of devices.
     *
     * @param deviceList    the list of devices to check.
     * @param targetVersion the version we're looking to validate.
     */
    private void checkUpdateComplete(List<UpdateStatus> deviceList, int targetVersion) {
        // Every device whose version now equals the target becomes COMPLETE, whatever its state,
        // FAILURE and TIMEOUT included.
        if (deviceList == null) {
            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - checkIfUpdateComplete - null parameter");
            return;
        }

        for (UpdateStatus currentDevice : deviceList) {
            if (currentDevice != null && isProperlyUpdated(currentDevice.getDeviceId(), targetVersion)) {
                UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton - checkIfUpdateCompleted - device: " + currentDevice.getModelName() + " being set to complete!");
                currentDevice.setUpdateState(UpdateEnum.COMPLETE);
            }
        }
    }

    /**
     * Indicates if a reboot response was received from the device.
     *
     * @param inDevice the device to check.
     * @return a boolean indicating if the device sent a reboot response.
     */
    private synchronized boolean hasRebootResponse(UpdateStatus inDevice) {
        // Already holds the monitor, so the call to the synchronized getter re-enters it; the list
        // is searched for an exact match of the device id.
        ArrayList pendingResponses = getPendingResponses();

        if (pendingResponses == null) {
            return false;
        }

        Iterator i = pendingResponses.iterator();

        while (i.hasNext()) {
            String pendingDeviceId = (String) i.next();

            if (pendingDeviceId != null && pendingDeviceId.contentEquals(inDevice.getDeviceId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check to see if the update has been completed for a single device.
     *
     * @param currentDevice    the device to check.
     * @param targetVersion    the version we're looking to validate.
     * @param keepCurrentState whether the state should stay instead of being set to COMPLETE.
     * @return a boolean result indicating if the device's version == target version.
     */
    private boolean checkDeviceUpdateComplete(UpdateStatus currentDevice, int targetVersion, boolean keepCurrentState) {
        // keepCurrentState lets the multi-remote thread detect the final version without marking
        // the device COMPLETE while its MCU update is still to come.
        if (currentDevice != null && isProperlyUpdated(currentDevice.getDeviceId(), targetVersion)) {
            UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton - checkIfUpdateCompleted - device: " + currentDevice.getModelName() + " being set to COMPLETE!");
            if (!keepCurrentState) {
                currentDevice.setUpdateState(UpdateEnum.COMPLETE);
            }

            return true;
        }

        return false;
    }

    /**
     * Releases held wakelocks.
     */
    private void releaseWakeLocks() {
        // Each lock is released and its field nulled only when the lock is held; a lock that is
        // not held stays in its field and is reused by acquireWakeLocks.
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
            cpuWakeLock = null;
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            UpdateLog.logWarning(logTag, "Update - releaseWiFiWakeLocks - Wifi Lock held? " + wifiLock.isHeld());
            wifiLock = null;
        }
    }

    /**
     * Checks the progress message stored for the device since the last check.
     *
     * @param status the device to check.
     * @return true if progress was made.
     */
    private boolean checkProgressUpdate(UpdateStatus status) {
        // Reads the stored message only after consuming the new-message flag, so between messages
        // it returns false and the stall timer keeps running.
        boolean bProgressUpdated = false;

        if (status == null) {
            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - checkProgressUpdate - device was NULL!");
            return false;
        }

        if (consumeUpdateRequest()) {
            HashMap updateStatusMap = getUpdateStatusMap();

            if (updateStatusMap != null) {
                String progressStatus = (String) updateStatusMap.get(status.getDeviceId());

                // While a recovery is being created, only failures are taken from the message;
                // every other text is ignored.
                if (status.getUpdateState() != UpdateEnum.CREATING_RECOVERY) {
                    if (progressStatus != null) {
                        UpdateEnum priorUpdateStatus = status.getUpdateState();
                        int priorDownloadPercent = status.getCurrentIndex();

                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - checkProgressUpdate - Device: " + status.getModelName() + " received status: "
                            + progressStatus + ", previousUpdateStatus: " + priorUpdateStatus + ", previousDownloadPercent: " + priorDownloadPercent);

                        // Worked: after DOWNLOADING at 40, the message Downloading:55 stores 55
                        // and returns true, while Downloading:40 returns false; any download
                        // message after a different state returns true.
                        if (progressStatus.contains("Downloading")) {
                            // Exactly Downloading:0 means the download has not begun, so the
                            // device stays shown as connecting; it counts as progress only when
                            // the state changes.
                            if (progressStatus.contentEquals("Downloading:0")) {
                                if (priorUpdateStatus != UpdateEnum.CONNECTING_DEVICE_FOR_UPDATE) {
                                    bProgressUpdated = true;
                                }
                                status.setUpdateState(UpdateEnum.CONNECTING_DEVICE_FOR_UPDATE);
                                return bProgressUpdated;
                            }

                            bProgressUpdated = priorUpdateStatus != UpdateEnum.DOWNLOADING;
                            status.setUpdateState(UpdateEnum.DOWNLOADING);

                            try {
                                int startIndex = progressStatus.indexOf(":");
                                // The number after the first colon becomes the percentage. Without
                                // a colon, indexOf gives -1, the whole text fails to parse, and
                                // the percentage is reset to 0.
                                status.setCurrentIndex(Integer.parseInt(progressStatus.substring(startIndex + 1, progressStatus.length())));
                                if (priorDownloadPercent == status.getCurrentIndex()) {
                                    return bProgressUpdated;
                                }
                            }
                            catch (Exception e) {
                                UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - checkProgressUpdate - Failed to parseInt in DOWNLOADING, error is " + e);
                                status.setCurrentIndex(0);
                                return bProgressUpdated;
                            }
                        }
                        else {
                            // Installing sets the percentage to 100.
                            if (progressStatus.contains("Installing")) {
                                if (priorUpdateStatus != UpdateEnum.INSTALLING) {
                                    bProgressUpdated = true;
                                }
                                status.setUpdateState(UpdateEnum.INSTALLING);
                                status.setCurrentIndex(100);
                                return bProgressUpdated;
                            }

                            // Install Complete changes nothing and reports no progress; completion
                            // is left to the version checks.
                            if (progressStatus.contains("Install Complete")) {
                                UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - checkProgressUpdate - Install Complete");
                                return bProgressUpdated;
                            }

                            // Text that matches none of the phases and contains no Failed changes
                            // nothing.
                            if (!progressStatus.contains("Failed")) {
                                return bProgressUpdated;
                            }

                            // An existing failure is kept, so the first error code wins.
                            if (status.getUpdateState() == UpdateEnum.FAILURE) {
                                return bProgressUpdated;
                            }

                            status.setUpdateState(UpdateEnum.FAILURE);

                            try {
                                int startIndex = progressStatus.indexOf(":");
                                status.setCurrentIndex(Integer.parseInt(progressStatus.substring(startIndex + 1, progressStatus.length())));
                            }
                            catch (Exception e) {
                                UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - checkProgressUpdate - Failed to parseInt in FAILURE state, error is " + e);
                                // -666 records a failure whose code could not be parsed, such as a
                                // bare Failed.
                                status.setCurrentIndex(-666);
                            }

                            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - checkProgressUpdate - FAILURE - error code: " + status.getCurrentIndex());
                        }

                        // Reached after a changed percentage or a new failure, both of which count
                        // as progress.
                        bProgressUpdated = true;
                    }
                }
                else if (progressStatus != null && progressStatus.contains("Failed")) {
                    // During recovery creation, a Failed message is the only text that changes the
                    // device.
                    if (status.getUpdateState() != UpdateEnum.FAILURE) {
                        status.setUpdateState(UpdateEnum.FAILURE);

                        try {
                            int startIndex = progressStatus.indexOf(":");
                            status.setCurrentIndex(Integer.parseInt(progressStatus.substring(startIndex + 1, progressStatus.length())));
                        }
                        catch (Exception e) {
                            UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - checkProgressUpdate - Failed to parseInt in FAILURE state, error is " + e);
                            status.setCurrentIndex(-666);
                        }

                        UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - checkProgressUpdate - FAILURE - error code: " + status.getCurrentIndex());
                    }
                }
            }
        }

        return bProgressUpdated;
    }

    /**
     * Deletes by paths built from the external storage root and the package name, while the copies
     * are written under getExternalFilesDir(null). Each delete result is only logged, and a
     * missing file simply gives false.
     */
    private void removeUpdateFilesFromSdCard() {
        UpdateLog.logDebug(logTag, "removeUpdateFilesFromSDCard()");
        if (context == null) {
            return;
        }

        String dataPath = "/Android/data/" + context.getPackageName() + "/files";
        UpdateLog.logVerbose(logTag, "removeUpdateFilesFromSDCard - playcastZipDeleted: "
            + new File(Environment.getExternalStorageDirectory().toString() + dataPath + "/playcast.zip").delete()
            + ", recoveryZipDeleted: "
            + new File(Environment.getExternalStorageDirectory().toString() + dataPath + "/recovery.zip").delete());
        UpdateLog.logVerbose(logTag, "removeUpdateFilesFromSDCard - playcast5ZipDeleted: "
            + new File(Environment.getExternalStorageDirectory().toString() + dataPath + "/system5.zip").delete()
            + ", cast5ZipDeleted: "
            + new File(Environment.getExternalStorageDirectory().toString() + dataPath + "/gc4a5.zip").delete()
            + ", recovery5ZipDeleted: "
            + new File(Environment.getExternalStorageDirectory().toString() + dataPath + "/recovery5.zip").delete());

        for (String productId : (Set<String>) mcuProductIds) {
            UpdateLog.logVerbose(logTag, "removeUpdateFilesFromSDCard - mcuZipDeleted: "
                + new File(Environment.getExternalStorageDirectory().toString() + dataPath + "/" + productId + ".zip").delete()
                + ", productId: " + productId);
        }
    }

    /**
     * Queries the remote status of a device and updates its state.
     *
     * @param status the device to check.
     * @return true if progress was made.
     */
    private boolean checkRemoteProgressUpdate(UpdateStatus status) {
        // Polls the device's status through the controller instead of reading pushed messages;
        // null or empty text returns false and changes nothing.
        String remoteStatus = getDeviceStatus(status.getData());

        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - checkRemoteProgressUpdate - device: " + status.getRegion() + " " + status.getModelName() + ", status: "
            + remoteStatus);

        boolean bProgressUpdated = false;

        if ((remoteStatus != null) && (remoteStatus.length() != 0)) {
            // Differs from checkProgressUpdate in three ways: MCU_UPDATE also suppresses phase
            // parsing, Verifying counts as installing, and a download percentage is stored only
            // when it rises.
            if (status.getUpdateState() != UpdateEnum.CREATING_RECOVERY && status.getUpdateState() != UpdateEnum.MCU_UPDATE) {
                UpdateEnum priorUpdateStatus = status.getUpdateState();
                int priorDownloadPercent = status.getCurrentIndex();

                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - checkRemoteProgressUpdate - Device: " + status.getModelName() + " received status: " + remoteStatus
                    + ", previousUpdateStatus: " + priorUpdateStatus + ", previousDownloadPercent: " + priorDownloadPercent);

                if (remoteStatus.contains("Downloading")) {
                    if (remoteStatus.contentEquals("Downloading:0")) {
                        if (priorUpdateStatus != UpdateEnum.CONNECTING_DEVICE_FOR_UPDATE) {
                            bProgressUpdated = true;
                        }
                        status.setUpdateState(UpdateEnum.CONNECTING_DEVICE_FOR_UPDATE);
                        return bProgressUpdated;
                    }

                    bProgressUpdated = priorUpdateStatus != UpdateEnum.DOWNLOADING;
                    status.setUpdateState(UpdateEnum.DOWNLOADING);

                    try {
                        int startIndex = remoteStatus.indexOf(":");
                        int currentPercentage = Integer.parseInt(remoteStatus.substring(startIndex + 1, remoteStatus.length()));
                        // Worked: with 60 stored, a report of Downloading:55 keeps 60 and returns
                        // false unless the state itself just changed to DOWNLOADING; a report of
                        // 65 stores 65 and returns true.
                        if (priorDownloadPercent >= currentPercentage) {
                            return bProgressUpdated;
                        }
                        status.setCurrentIndex(currentPercentage);
                    }
                    catch (Exception e) {
                        UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - checkProgressUpdate - Failed to parseInt in DOWNLOADING, error is " + e);
                        status.setCurrentIndex(0);
                        return bProgressUpdated;
                    }
                }
                else {
                    // Verifying and Installing both set the percentage to 100.
                    if (remoteStatus.contains("Installing") || remoteStatus.contains("Verifying")) {
                        if (priorUpdateStatus != UpdateEnum.INSTALLING) {
                            bProgressUpdated = true;
                        }
                        status.setUpdateState(UpdateEnum.INSTALLING);
                        status.setCurrentIndex(100);
                        return bProgressUpdated;
                    }

                    // Install Complete changes nothing; completion comes from the version checks.
                    if (remoteStatus.contains("Install Complete")) {
                        UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - checkProgressUpdate - Install Complete");
                        return bProgressUpdated;
                    }

                    if (!remoteStatus.contains("Failed")) {
                        return bProgressUpdated;
                    }

                    // An earlier failure code is kept.
                    if (status.getUpdateState() == UpdateEnum.FAILURE) {
                        return bProgressUpdated;
                    }

                    status.setUpdateState(UpdateEnum.FAILURE);

                    try {
                        int startIndex = remoteStatus.indexOf(":");
                        status.setCurrentIndex(Integer.parseInt(remoteStatus.substring(startIndex + 1, remoteStatus.length())));
                    }
                    catch (Exception e) {
                        UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - checkProgressUpdate - Failed to parseInt in FAILURE state, error is " + e);
                        // -666 marks a failure whose code could not be parsed.
                        status.setCurrentIndex(-666);
                    }

                    UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - checkProgressUpdate - FAILURE - error code: " + status.getCurrentIndex());
                }

                bProgressUpdated = true;
            }
            else if (remoteStatus.contains("Failed")) {
                // During recovery creation or an MCU update, only a Failed report is applied.
                if (status.getUpdateState() != UpdateEnum.FAILURE) {
                    status.setUpdateState(UpdateEnum.FAILURE);

                    try {
                        int startIndex = remoteStatus.indexOf(":");
                        status.setCurrentIndex(Integer.parseInt(remoteStatus.substring(startIndex + 1, remoteStatus.length())));
                    }
                    catch (Exception e) {
                        UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - checkProgressUpdate - Failed to parseInt in FAILURE state, error is " + e);
                        status.setCurrentIndex(-666);
                    }

                    UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - checkProgressUpdate - FAILURE - error code: " + status.getCurrentIndex());
                }
            }
        }

        return bProgressUpdated;
    }

    /**
     * Requests the device to cancel an update.
     *
     * @param group the device
     * @return whether or not the command queued
     */
    private boolean requestRemoteCancelUpdate(DeviceGroup group) {
        // The controller's reply is cast to Boolean; the threads that call this ignore it.
        return (Boolean) controllerSdk.dispatchCommand(4100006, UPDATE_MANAGER_TOKEN, group);
    }

    /**
     * Moves every device to its next sent state once the device reached the expected version.
     */
    private void checkSentStateTransitions(List<UpdateStatus> devices, Map sentStateMap, Map sentTimeMap) {
        // Each device's sent state is read once, at the top, so a device advances at most one step
        // per call even if its version already fits a later step.
        for (UpdateStatus device : devices) {
            MultiUpdateSentState sentState = (MultiUpdateSentState) sentStateMap.get(device.getRegion());

            if (device.getProduct() == DeviceModel.CAPRICA5) {
                // Caprica5 recovery counts as done in 50104001..50108255; the device becomes
                // RECOVERY_CREATED and its timestamp restarts for the final request.
                if (sentState == MultiUpdateSentState.SENT_RECOVERY_UPDATE && checkRecoveryCompletedForDevice(device, 50104001, 50108255)) {
                    UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName() + " recovery completion detected!");
                    UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName()
                        + " Switching State to: MultiUpdateSentEnum.NOT_SENT_FINAL_UPDATE, from: MultiUpdateSentEnum.SENT_RECOVERY_UPDATE");
                    sentStateMap.put(device.getRegion(), MultiUpdateSentState.NOT_SENT_FINAL_UPDATE);
                    sentTimeMap.put(device.getRegion(), System.currentTimeMillis());
                }
            }
            else if (sentState == MultiUpdateSentState.SENT_RECOVERY_UPDATE && checkRecoveryCompletedForDevice(device, 104003, 104999)) {
                // Other devices count as recovered only in 104003..104999, a narrower range than
                // the 103800 lower bound used elsewhere; worked: a reported 103900 does not
                // advance here.
                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName() + " recovery completion detected!");
                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName()
                    + " Switching State to: MultiUpdateSentEnum.NOT_SENT_FINAL_UPDATE, from: MultiUpdateSentEnum.SENT_RECOVERY_UPDATE");
                sentStateMap.put(device.getRegion(), MultiUpdateSentState.NOT_SENT_FINAL_UPDATE);
                sentTimeMap.put(device.getRegion(), System.currentTimeMillis());
            }

            // The MCU check queries the device's version parts each time it runs.
            boolean needsMcuUpdate = targetNeedsMcuUpdate(device);
            // The target depends on the product: the Caprica5 bundle version for Caprica5 devices,
            // the main bundle version for the rest.
            int targetVersion = device.getProduct() == DeviceModel.CAPRICA5 ? caprica5GarraBexVersion : currentGarraBexVersion;

            // With an MCU update pending, the device is not yet marked COMPLETE and waits for the
            // MCU request; otherwise it is finished.
            if (sentState == MultiUpdateSentState.SENT_FINAL_UPDATE && checkDeviceUpdateComplete(device, targetVersion, needsMcuUpdate)) {
                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName() + " update completion detected!");
                if (needsMcuUpdate) {
                    UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName()
                        + " Switching State to: MultiUpdateSentEnum.NOT_SENT_MCU_UPDATE, from: MultiUpdateSentEnum.SENT_FINAL_UPDATE");
                    sentStateMap.put(device.getRegion(), MultiUpdateSentState.NOT_SENT_MCU_UPDATE);
                }
                else {
                    UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName()
                        + " Switching State to: MultiUpdateSentEnum.UPDATE_COMPLETE, from: MultiUpdateSentEnum.SENT_FINAL_UPDATE");
                    sentStateMap.put(device.getRegion(), MultiUpdateSentState.UPDATE_COMPLETE);
                }
                sentTimeMap.put(device.getRegion(), System.currentTimeMillis());
            }

            // Only non-Caprica5 devices in SENT_MCU_UPDATE whose MCU now matches the bundled pair
            // complete here; checkMcuUpdateComplete also marks them COMPLETE.
            if (device.getProduct() == DeviceModel.CAPRICA5 || sentState != MultiUpdateSentState.SENT_MCU_UPDATE || !checkMcuUpdateComplete(device)) {
                continue;
            }

            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName() + " update completion detected!");
            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName()
                + " Switching State to: MultiUpdateSentEnum.UPDATE_COMPLETE, from: MultiUpdateSentEnum.SENT_MCU_UPDATE");
            sentStateMap.put(device.getRegion(), MultiUpdateSentState.UPDATE_COMPLETE);
            sentTimeMap.put(device.getRegion(), System.currentTimeMillis());
        }
    }

    /**
     * Requests the final update to a remote device.
     */
    private int requestRemoteFinalUpdate(DeviceGroup group, String updateUri, String currentGarraBexVersion) {
        // The reply is cast to Integer; callers treat 0 as nothing sent, 3 as a failure recorded
        // as -669, and 1 or any other value as accepted.
        return (Integer) controllerSdk.dispatchCommand(4100004, UPDATE_MANAGER_TOKEN, group, updateUri, currentGarraBexVersion);
    }

    /**
     * Clears the update state.
     */
    private synchronized void clearUpdateState() {
        // Synchronized with the put and add methods, so a message arriving during the clear lands
        // either before it and is cleared, or after it and survives.
        updateStatusMap.clear();
        recoveryResponses.clear();
        pendingResponses.clear();
        updateRequested = false;
    }

    /**
     * Requests the final update to a remote Caprica5 device.
     */
    private int requestRemoteFinalUpdateCaprica5(DeviceGroup group, String updateUri, String castUri, String currentGarraBexVersion, String currentCastVersion) {
        // Same command as the final request, with the cast archive URL and the cast version
        // appended.
        return (Integer) controllerSdk.dispatchCommand(4100004, UPDATE_MANAGER_TOKEN, group, updateUri, currentGarraBexVersion, castUri, currentCastVersion);
    }

    /**
     * Pairs the device in zone 0 and waits up to about 25 seconds for the pairing.
     *
     * @return true if the device is paired.
     */
    private boolean connectToDevice(UpdateStatus device) {
        try {
            // A pairing exception is ignored; the wait below finds out whether the pairing took
            // hold.
            controllerSdk.pairDevice(device.getData(), ZoneId.ZONE_0, InputSource.UPDATE);
        }
        catch (DeviceGroup.PairingException e) {
            // a failed pairing is detected by the wait below
        }

        int killTimer;
        // Waits one second per round while an updater thread runs and zone 0 is unpaired;
        // killTimer runs from 0 through 25, so there are at most 26 rounds, about 26 seconds.
        for (killTimer = 0; isUpdaterThreadRunning() && !controllerSdk.weArePaired(ZoneId.ZONE_0) && killTimer <= 25; killTimer++) {
            try {
                Thread.sleep(1000);
                UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton - Pairing Loop - killTimer: " + killTimer);
            }
            catch (InterruptedException e) {
                UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - Thread Interrupted");
            }
        }

        UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton - Exited pairing loop - isDeviceUpdaterThreadRunning(): " + isUpdaterThreadRunning()
            + ", mControllerSDK.weArePaired( ZONE_0 ): " + controllerSdk.weArePaired(ZoneId.ZONE_0) + ", killTimer: " + killTimer);

        if (controllerSdk.weArePaired(ZoneId.ZONE_0)) {
            return true;
        }

        // On failure, zone 0 is unpaired and the list refreshed, which leaves the zone free for a
        // retry.
        controllerSdk.unpairZone(ZoneId.ZONE_0);
        controllerSdk.refreshDeviceList();
        return false;
    }

    /**
     * Requests the mcu update to a remote device.
     */
    private int requestRemoteMcuUpdate(DeviceGroup group, String updateUri, String productVersion) {
        // The product version argument is the bundled pair joined as major.minor, built in
        // sendUpdateRequest.
        return (Integer) controllerSdk.dispatchCommand(4100008, UPDATE_MANAGER_TOKEN, group, updateUri, productVersion);
    }

    /**
     * Maps a product id alias onto the tracked MCU product id.
     *
     * @param key a string product id
     * @return the tracked product id.
     */
    private String convertProductId(String key) {
        Map aliases = productIdAliases;
        // Worked: an alias in any letter case returns its lower-case base id; an id that is not an
        // alias, such as ABC, comes back unchanged, case included.
        return aliases.containsKey(key.toLowerCase()) ? (String) aliases.get(key.toLowerCase()) : key;
    }

    /**
     * Requests the recovery update to a remote device.
     */
    private int requestRemoteRecoveryUpdate(DeviceGroup group, String updateUri, String currentGarraBexVersion) {
        // The version argument is the bundled recovery version as a decimal string.
        return (Integer) controllerSdk.dispatchCommand(4100005, UPDATE_MANAGER_TOKEN, group, updateUri, currentGarraBexVersion);
    }

    private void copyUpdateFileFromAssets(String inFile, String outFile) {
        UpdateLog.logDebug(logTag, "copyUpdateFileFromAssets - inFile: " + inFile + ", outFile: " + outFile);
        // Streams the asset in 1 KB chunks. A missing asset or a write error is logged, not
        // thrown, and the output file is deleted so no partial copy remains.
        byte[] buffer = new byte[1024];
        AssetManager assetManager = context.getAssets();
        try (InputStream in = assetManager.open(inFile); OutputStream out = new FileOutputStream(outFile)) {
            while (true) {
                int read = in.read(buffer);
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        }
        catch (Exception e) {
            UpdateLog.logError(logTag, "Exception in in.read", e);
            new File(outFile).delete();
        }
    }

    /**
     * Selects the next device after the current one that still needs the given update.
     *
     * @return the position of the device, -1 if none is left, -2 on error.
     */
    private int selectDeviceToUpdate(UpdateType updateType, List<UpdateStatus> updateList, int currentDevice, int targetVersion) {
        // Returns -2 only for a null list and -1 when the current index is already the last one;
        // otherwise it scans the devices after the current index.
        if (updateList == null) {
            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - selectDeviceToUpdate - updateList was NULL");
            return -2;
        }

        // Worked: with three devices, index 2 returns -1 at once; an empty list gives -1 for the
        // starting index -1.
        if (currentDevice >= updateList.size() - 1) {
            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - selectDeviceToUpdate - currentDevice was greater than updateList.size()!");
            return -1;
        }

        // Both update types select devices in NORMAL_UPDATE mode, matching what
        // markDevicesPleaseWait gives remote devices.
        UpdateMode deviceUpdateType = UpdateMode.NOT_UPDATING;
        switch (updateType) {
            case SYS0_UPDATE:
                deviceUpdateType = UpdateMode.NORMAL_UPDATE;
                break;

            case NORMAL_UPDATE:
                deviceUpdateType = UpdateMode.NORMAL_UPDATE;
                break;

            default:
                break;
        }

        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - selectDeviceToUpdate - deviceUpdateType: " + deviceUpdateType);

        for (int i = currentDevice + 1; i < updateList.size(); i++) {
            UpdateStatus device = updateList.get(i);
            // Devices already COMPLETE, FAILURE, UPDATE_FAILED_TO_INITIALIZE or DEVICE_UNAVAILABLE
            // are skipped.
            if (device.getUpdateState() != UpdateEnum.FAILURE && device.getUpdateState() != UpdateEnum.UPDATE_FAILED_TO_INITIALIZE
                && device.getUpdateState() != UpdateEnum.COMPLETE && device.getUpdateState() != UpdateEnum.DEVICE_UNAVAILABLE) {
                int deviceVersion = parseVersion(digitsOnly(getDeviceVersion(device.getDeviceId())));
                // In the recovery pass, a device already between 103800 and 104999 is skipped,
                // because its recovery version is already in place.
                if (updateType != UpdateType.SYS0_UPDATE || deviceVersion > 104999 || deviceVersion < 103800) {
                    // Being in use or having AUX-IN is only logged; such a device can still be
                    // selected.
                    if (controllerSdk.getPairingAvailability(device.getData(), ZoneId.ZONE_0) != PairingAvailability.AVAILABLE_TO_PAIR_OR_LINK) {
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - selectDeviceToUpdate - " + device.getModelName() + " is IN-USE");
                    }
                    else if (isSpeakerWithAuxIn(device)) {
                        UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - selectDeviceToUpdate - " + device.getModelName() + " has AUX-IN");
                    }

                    // Returns the first device in the expected mode whose live version differs
                    // from the target.
                    if (device.getUpdateStatus() == deviceUpdateType && !isProperlyUpdated(device.getDeviceId(), targetVersion)) {
                        UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton - selectDeviceToUpdate - selected position: " + i + ", Device Name: " + device.getModelName()
                            + ", ID: " + device.getDeviceId());
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Extracts an update file from the main expansion file.
     *
     * @return the path of the extracted file.
     */
    private String copyUpdateFileFromExpansion(String fileName, String newFileName) {
        // Needs the main_expansion_file_version integer resource when expansion files are used;
        // without it, an IllegalStateException stops the copy.
        UpdateLog.logDebug(logTag, "copyUpdateFileFromExpansion - fileName: " + fileName + ", newFileName: " + newFileName);
        String storagePath = Environment.getExternalStorageDirectory().toString();
        File externalFilesDir = context.getExternalFilesDir(null);
        String packageName = context.getPackageName();
        int expansionFileVersion;
        try {
            int resId = context.getResources().getIdentifier("main_expansion_file_version", "integer", context.getPackageName());
            expansionFileVersion = context.getResources().getInteger(resId);
        }
        catch (Exception e) {
            UpdateLog.logInfo(logTag, "Failed to get R.integer.main_expansion_file_version");
            throw new IllegalStateException("Play-Fi - R.bool.isGarraBexUsingExpansion is TRUE but R.integer.main_expansion_file_version does not exist!");
        }

        // Worked: expansion version 12 and package p give main.12.p.obb under Android/obb/p in
        // external storage.
        String mainExpansionFileName = "main." + expansionFileVersion + "." + packageName + ".obb";
        UpdateLog.logDebug(logTag, "copyUpdateFileFromExpansion - mainExpansionFileName: " + mainExpansionFileName);
        ExpansionFileExtractor extractor = new ExpansionFileExtractor();
        String obbPath = storagePath + "/Android/obb/" + packageName + "/" + mainExpansionFileName;
        String path = externalFilesDir.getPath();
        extractor.extractFile(obbPath, path, fileName, newFileName);
        // The returned path uses fileName, so callers pass the same value for both names.
        return path + "/" + fileName;
    }

    /**
     * Selects the next device after the current one that is not yet updated.
     *
     * @return the position of the device, -1 if none is left, -2 on error.
     */
    private int selectNextDeviceToUpdate(List<UpdateStatus> updateList, int currentDevice, int targetVersion) {
        // Same rules as selectDeviceToUpdate without the mode and recovery-range filters: -2 for a
        // null list, and -1 when nothing after the current index is left.
        if (updateList == null) {
            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - selectNextDeviceToUpdate - updateList was NULL");
            return -2;
        }

        if (currentDevice >= updateList.size() - 1) {
            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - selectNextDeviceToUpdate - currentDevice was greater than updateList.size()!");
            return -1;
        }

        UpdateStatus device;
        while (true) {
            // Steps forward until it finds a device that is unfinished and whose live version
            // differs from the target; running past the end returns -1.
            currentDevice++;
            if (currentDevice >= updateList.size()) {
                return -1;
            }

            device = updateList.get(currentDevice);
            if (device.getUpdateState() == UpdateEnum.FAILURE || device.getUpdateState() == UpdateEnum.UPDATE_FAILED_TO_INITIALIZE
                || device.getUpdateState() == UpdateEnum.COMPLETE || device.getUpdateState() == UpdateEnum.DEVICE_UNAVAILABLE) {
                continue;
            }

            if (controllerSdk.getPairingAvailability(device.getData(), ZoneId.ZONE_0) != PairingAvailability.AVAILABLE_TO_PAIR_OR_LINK) {
                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - selectNextDeviceToUpdate - " + device.getModelName() + " is IN-USE");
            }
            else if (isSpeakerWithAuxIn(device)) {
                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - selectNextDeviceToUpdate - " + device.getModelName() + " has AUX-IN");
            }

            if (!isProperlyUpdated(device.getDeviceId(), targetVersion)) {
                break;
            }
        }

        UpdateLog.logDebug(logTag, "GarraBexUpdateSingleton - selectNextDeviceToUpdate - selected position: " + currentDevice + ", Device Name: "
            + device.getModelName() + ", ID: " + device.getDeviceId());
        return currentDevice;
    }

    /**
     * Copies the update files from the assets or the expansion file to external storage.
     *
     * @return the paths of the copied files.
     */
    private UpdatePaths copyUpdateFilesToSdCard() {
        // Old copies are deleted first, so each start writes fresh files.
        UpdateLog.logDebug(logTag, "copyUpdateFilesToSDCard()");
        File externalFilesDir = context.getExternalFilesDir(null);
        UpdateLog.logDebug(logTag, "copyUpdateFilesToSDCard - path: " + externalFilesDir.getPath());
        removeUpdateFilesFromSdCard();

        boolean bIsUsingExpansionFile;
        try {
            int resId = context.getResources().getIdentifier("isGarraBexUsingExpansion", "bool", context.getPackageName());
            bIsUsingExpansionFile = context.getResources().getBoolean(resId);
        }
        catch (Exception e) {
            UpdateLog.logInfo(logTag, "copyUpdateFilesToSDCard - Failed to get R.bool.isGarraBexUsingExpansion");
            bIsUsingExpansionFile = false;
        }

        UpdateLog.logDebug(logTag, "copyUpdateFilesToSDCard - bIsUsingExpansionFile: " + bIsUsingExpansionFile);

        UpdatePaths paths;
        // With an expansion file, the five archives are extracted from the OBB; otherwise the same
        // five are copied from assets.
        if (bIsUsingExpansionFile) {
            String playcastPath = copyUpdateFileFromExpansion("playcast.zip", "playcast.zip");
            String recoveryPath = copyUpdateFileFromExpansion("recovery.zip", "recovery.zip");
            String system5Path = copyUpdateFileFromExpansion("system5.zip", "system5.zip");
            String gc4a5Path = copyUpdateFileFromExpansion("gc4a5.zip", "gc4a5.zip");
            String recovery5Path = copyUpdateFileFromExpansion("recovery5.zip", "recovery5.zip");
            paths = new UpdatePaths(playcastPath, recoveryPath, system5Path, gc4a5Path, recovery5Path);
        }
        else {
            copyUpdateFileFromAssets("playcast.zip", externalFilesDir.getPath() + "/playcast.zip");
            copyUpdateFileFromAssets("recovery.zip", externalFilesDir.getPath() + "/recovery.zip");
            copyUpdateFileFromAssets("system5.zip", externalFilesDir.getPath() + "/system5.zip");
            copyUpdateFileFromAssets("gc4a5.zip", externalFilesDir.getPath() + "/gc4a5.zip");
            copyUpdateFileFromAssets("recovery5.zip", externalFilesDir.getPath() + "/recovery5.zip");
            paths = new UpdatePaths(externalFilesDir.getPath() + "/playcast.zip", externalFilesDir.getPath() + "/recovery.zip",
                externalFilesDir.getPath() + "/system5.zip", externalFilesDir.getPath() + "/gc4a5.zip",
                externalFilesDir.getPath() + "/recovery5.zip");
        }

        // MCU archives always come from assets under mcu/, named by product id, whichever source
        // the other archives came from.
        for (String productId : (Set<String>) mcuProductIds) {
            copyUpdateFileFromAssets("mcu/" + productId + ".zip", externalFilesDir.getPath() + "/" + productId + ".zip");
            paths.putMcuPath(productId, externalFilesDir.getPath() + "/" + productId + ".zip");
        }

        return paths;
    }

    /**
     * Sends the remote update request of the given type to a device.
     *
     * @return the result code of the request.
     */
    private int sendUpdateRequest(UpdateType updateType, UpdateStatus device) {
        // Returns the controller's result code, or 0 when nothing is sent, which happens for
        // Caprica5 with MCU_UPDATE and for any unhandled type.
        switch (updateType) {
            case SYS0_UPDATE: {
                int result;
                // Caprica5 uses the recovery5 archive and its own recovery version; other devices
                // use the recovery playcast archive.
                if (device.getProduct() == DeviceModel.CAPRICA5) {
                    String uri = getRecoveryZipUrl();
                    UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton -  " + updateType + " requestRemoteRecoveryUpdate - uri: " + uri
                        + ", mCaprica5Sys0GarraBexVersion: " + caprica5RecoveryVersion);
                    result = requestRemoteRecoveryUpdate(device.getData(), getRecoveryZipUrl(), "" + caprica5RecoveryVersion);
                    // 0 means nothing was sent, so the device shows RETRYING_TO_SEND_MESSAGE; any
                    // other code shows CREATING_RECOVERY, during which progress parsing reacts
                    // only to failures.
                    device.setUpdateState(result == 0 ? UpdateEnum.RETRYING_TO_SEND_MESSAGE : UpdateEnum.CREATING_RECOVERY);
                    return result;
                }

                String uri = getRecoveryPlaycastUrl();
                UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton -  " + updateType + " requestRemoteRecoveryUpdate - uri: " + uri
                    + ", mSys0GarraBexVersion: " + recoveryGarraBexVersion);
                result = requestRemoteRecoveryUpdate(device.getData(), getRecoveryPlaycastUrl(), "" + recoveryGarraBexVersion);
                device.setUpdateState(result == 0 ? UpdateEnum.RETRYING_TO_SEND_MESSAGE : UpdateEnum.CREATING_RECOVERY);
                return result;
            }

            case NORMAL_UPDATE: {
                // Caprica5 final requests also carry the cast archive URL and the cast version
                // read from assets.
                if (device.getProduct() == DeviceModel.CAPRICA5) {
                    String uri = getSystem5Url();
                    String castUri = getCastUrl();
                    UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton -  " + updateType + " requestRemoteFinalUpdate - uri: " + uri
                        + ", mCaprica5CurrentGarraBexVersion: " + caprica5GarraBexVersion + ", castUri: " + castUri);
                    return requestRemoteFinalUpdateCaprica5(device.getData(), uri, castUri, "" + caprica5GarraBexVersion, "" + caprica5CastVersion);
                }

                String uri = getPlaycastUrl();
                UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton -  " + updateType + " requestRemoteFinalUpdate - uri: " + uri
                    + ", mCurrentGarraBexVersion: " + currentGarraBexVersion);
                // Final requests do not change the device state; progress parsing does that once
                // status arrives.
                return requestRemoteFinalUpdate(device.getData(), uri, "" + currentGarraBexVersion);
            }

            case MCU_UPDATE: {
                if (device.getProduct() == DeviceModel.CAPRICA5) {
                    break;
                }

                String convertedProductId = convertProductId(device.getData().getName());
                String uri = getDeviceUpdateUrl(convertedProductId);
                Pair mcuVersion = (Pair) mcuVersions.get(convertedProductId);
                // Worked: a bundled pair (3, 7) is sent as 3.7.
                String productVersion = mcuVersion.first + "." + mcuVersion.second;
                UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton -  " + updateType + " requestRemoteRecoveryUpdate - uri: " + uri
                    + ", convertedProductId: " + convertedProductId + ", productVersion: " + productVersion);
                // MCU_UPDATE is set before sending, so while the MCU update runs, the progress
                // poll applies only failures.
                device.setUpdateState(UpdateEnum.MCU_UPDATE);
                return requestRemoteMcuUpdate(device.getData(), getDeviceUpdateUrl(convertedProductId), productVersion);
            }

            default:
                break;
        }

        return 0;
    }

    /** A list of items that can be updated */
    private synchronized List getUpdateList() {
        // Holds the monitor and calls the synchronized list builder, which re-enters it; ALL
        // includes every out-of-date device.
        return createListOfDevicesToUpdate(DeviceFilter.ALL);
    }

    /**
     * Sends the pending update message to every device, retrying twice when nothing was sent.
     */
    private void sendRemoteUpdateMessageIfNotSent(List<UpdateStatus> devices, Map sentStateMap, Map sentTimeMap) {
        // For each device, only the NOT_SENT states send anything; sent and finished states are
        // skipped.
        for (UpdateStatus device : devices) {
            MultiUpdateSentState sentState = (MultiUpdateSentState) sentStateMap.get(device.getRegion());
            UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - sendRemoteUpdateMessageIfNotSent - "
                + device.getModelName() + ", sentStatus: " + sentState);
            if (sentState == null) {
                return;
            }

            int updateCode;
            switch (sentState) {
                case NOT_SENT_FINAL_UPDATE:
                    // Code 0 means nothing was sent, so up to two retries follow, 500 ms apart.
                    // Worked: codes 0, 0, 2 succeed on the third try after about one second.
                    updateCode = sendUpdateRequest(UpdateType.NORMAL_UPDATE, device);
                    if (updateCode == 0) {
                        UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName()
                            + " sendUpdateMessage returned UPDATE_REQUEST_RESULT_NONE! Retrying NORMAL_UPDATE");
                        sleepQuietly(500L);
                        updateCode = sendUpdateRequest(UpdateType.NORMAL_UPDATE, device);
                    }
                    if (updateCode == 0) {
                        UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName()
                            + " sendUpdateMessage returned UPDATE_REQUEST_RESULT_NONE! Retrying NORMAL_UPDATE");
                        sleepQuietly(500L);
                        updateCode = sendUpdateRequest(UpdateType.NORMAL_UPDATE, device);
                    }
                    UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread -  updateCode = " + updateCode
                        + " sendRemoteUpdateMessageIfNotSent NOT_SENT_FINAL_UPDATE");
                    break;

                case NOT_SENT_RECOVERY_UPDATE:
                    updateCode = sendUpdateRequest(UpdateType.SYS0_UPDATE, device);
                    if (updateCode == 0) {
                        UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName()
                            + " sendUpdateMessage returned UPDATE_REQUEST_RESULT_NONE! Retrying SYS0_UPDATE");
                        sleepQuietly(500L);
                        updateCode = sendUpdateRequest(UpdateType.SYS0_UPDATE, device);
                    }
                    if (updateCode == 0) {
                        UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName()
                            + " sendUpdateMessage returned UPDATE_REQUEST_RESULT_NONE! Retrying SYS0_UPDATE");
                        sleepQuietly(500L);
                        updateCode = sendUpdateRequest(UpdateType.SYS0_UPDATE, device);
                    }
                    UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread -  updateCode = " + updateCode
                        + " sendRemoteUpdateMessageIfNotSent NOT_SENT_RECOVERY_UPDATE");
                    break;

                case NOT_SENT_MCU_UPDATE:
                    updateCode = sendUpdateRequest(UpdateType.MCU_UPDATE, device);
                    if (updateCode == 0) {
                        UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName()
                            + " sendUpdateMessage returned UPDATE_REQUEST_RESULT_NONE! Retrying MCU_UPDATE");
                        sleepQuietly(500L);
                        updateCode = sendUpdateRequest(UpdateType.MCU_UPDATE, device);
                    }
                    if (updateCode == 0) {
                        UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName()
                            + " sendUpdateMessage returned UPDATE_REQUEST_RESULT_NONE! Retrying MCU_UPDATE");
                        sleepQuietly(500L);
                        updateCode = sendUpdateRequest(UpdateType.MCU_UPDATE, device);
                    }
                    UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread -  updateCode = " + updateCode
                        + " sendRemoteUpdateMessageIfNotSent NOT_SENT_MCU_UPDATE");
                    break;

                default:
                    UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - sendRemoteUpdateMessageIfNotSent - "
                        + device.getModelName() + " already sent message");
                    continue;
            }

            UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + sentState + " updateCode: " + updateCode);

            // Still 0 after three tries, the device fails with -670 and gets no further requests.
            if (updateCode == 0) {
                device.setUpdateState(UpdateEnum.FAILURE);
                device.setCurrentIndex(-670);
                sentStateMap.put(device.getRegion(), MultiUpdateSentState.UPDATE_FAILED);
                continue;
            }

            // Code 3 fails the device with -669, the same code the sequential remote thread uses.
            if (updateCode == 3) {
                device.setUpdateState(UpdateEnum.FAILURE);
                device.setCurrentIndex(-669);
                sentStateMap.put(device.getRegion(), MultiUpdateSentState.UPDATE_FAILED);
                continue;
            }

            if (updateCode == 1) {
                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName() + " - " + updateCode
                    + " UPDATE_REQUEST_RESULT_REBOOT Switching State to: CLEANUP_STATE, from: SEND_UPDATE_MESSAGE_STATE");
            }
            else {
                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - MultiRemoteDeviceUpdaterThread - " + device.getModelName() + " - " + updateCode
                    + " UPDATE_REQUEST_RESULT_DOWNLOAD Switching State to: PROGRESS_UPDATE_STATE, from: SEND_UPDATE_MESSAGE_STATE");
            }

            // Any other code counts as accepted: the timestamp restarts the six-minute limit and
            // the state moves to the matching SENT value.
            sentTimeMap.put(device.getRegion(), System.currentTimeMillis());
            switch (sentState) {
                case NOT_SENT_FINAL_UPDATE:
                    // The device is shown as RECOVERY_CREATED while the final update runs; status
                    // polling replaces this state as reports arrive.
                    device.setUpdateState(UpdateEnum.RECOVERY_CREATED);
                    sentStateMap.put(device.getRegion(), MultiUpdateSentState.SENT_FINAL_UPDATE);
                    break;

                case NOT_SENT_RECOVERY_UPDATE:
                    sentStateMap.put(device.getRegion(), MultiUpdateSentState.SENT_RECOVERY_UPDATE);
                    break;

                case NOT_SENT_MCU_UPDATE:
                    sentStateMap.put(device.getRegion(), MultiUpdateSentState.SENT_MCU_UPDATE);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Creates a list of devices in zone 0 that need to be updated.
     *
     * @param updateType the filter to apply
     * @return a list of items to update
     */
    private synchronized List createListOfDevicesToUpdate(DeviceFilter updateType) {
        // Synchronized, so threads building lists at the same time do not interleave their reads
        // and their additions to the GC list.
        List devicesToUpdate = new ArrayList();

        // A missing bundle version or missing update files give an empty list, which every caller
        // treats as nothing to update.
        if (!areUpdateFilesPresent() || currentGarraBexVersion == -1) {
            return devicesToUpdate;
        }

        if (caprica5GarraBexVersion == -1) {
            return devicesToUpdate;
        }

        List zoneDevices = controllerSdk.getDevicesInZone(ZoneId.ZONE_0, false);

        if (zoneDevices == null) {
            return devicesToUpdate;
        }

        int zoneSize = zoneDevices.size();

        for (int i = 0; i < zoneSize; i++) {
            DeviceGroup zoneDevice = (DeviceGroup) zoneDevices.get(i);
            // Unavailable groups are skipped; the version comes from the digits of
            // getLowestRankedName.
            if (!zoneDevice.isAvailable()) {
                continue;
            }

            int outputVersion = parseVersion(digitsOnly(zoneDevice.getLowestRankedName()));

            if (isCaprica5Model(zoneDevice.getFirstB())) {
                UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - createListOfDevicesToUpdate - Online Version: " + caprica5GarraBexVersion);

                if (outputVersion < caprica5GarraBexVersion) {
                    // A Caprica5 group joins the GC list when it is a GC device not yet listed, is
                    // at or below 50869999, the bundle is at least 50870011, and its version text
                    // does not start with 508.7.1.
                    if (isGcDevice(zoneDevice) && !gcDevices.contains(zoneDevice) && outputVersion <= caprica5BelowThreshold
                        && caprica5GarraBexVersion >= caprica5MandatoryThreshold && !zoneDevice.getLowestRankedName().startsWith("508.7.1")) {
                        gcDevices.add(zoneDevice);
                    }

                    UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton - createListOfDevicesToUpdate - updateType: " + updateType + ", installedVersionOnDevice: "
                        + outputVersion);

                    // Caprica5 groups never go to the paired thread: REMOTE takes 50600001 and
                    // above or 50104001..50108255, and ALL takes every out-of-date one.
                    if ((updateType == DeviceFilter.REMOTE && (outputVersion >= 50600001 || (outputVersion >= 50104001 && outputVersion <= 50108255)))
                        || updateType == DeviceFilter.ALL) {
                        UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton - createListOfDevicesToUpdate - added");
                        devicesToUpdate.add(new UpdateStatus(zoneDevice));
                    }
                }
            }
            else {
                UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - createListOfDevicesToUpdate - Online Version: " + currentGarraBexVersion);

                if (outputVersion < currentGarraBexVersion) {
                    // Other groups join the GC list when they are GC devices not yet listed, at or
                    // below 869999, with a bundle of at least 870011.
                    if (isGcDevice(zoneDevice) && !gcDevices.contains(zoneDevice) && outputVersion <= garraBexBelowThreshold
                        && currentGarraBexVersion >= garraBexMandatoryThreshold) {
                        gcDevices.add(zoneDevice);
                    }

                    UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton - createListOfDevicesToUpdate - updateType: " + updateType + ", installedVersionOnDevice: "
                        + outputVersion + ", FILESYSTEM_SUPPORT_REMOTE_UPDATE: 300000");

                    // Worked: 200000 and 103900 go to PAIRED, 350000 and 104500 go to REMOTE, and
                    // an unreadable -1 fits neither band and is taken only by ALL.
                    if ((updateType == DeviceFilter.PAIRED && ((outputVersion < 300000 && outputVersion > 104999) || (outputVersion >= 103800 && outputVersion < 104003)))
                        || (updateType == DeviceFilter.REMOTE && (outputVersion >= 300000 || (outputVersion >= 104003 && outputVersion <= 104999)))
                        || updateType == DeviceFilter.ALL) {
                        UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton - createListOfDevicesToUpdate - added");
                        devicesToUpdate.add(new UpdateStatus(zoneDevice));
                        // continue keeps a group added here from being added again by the MCU
                        // check below.
                        continue;
                    }
                }

                // Groups not taken above, including those already at the bundled version, still
                // join REMOTE or ALL when their MCU is behind.
                if ((updateType == DeviceFilter.REMOTE || updateType == DeviceFilter.ALL) && deviceNeedsMcuUpdate(zoneDevice)) {
                    UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton - createListOfDevicesToUpdate - added (MCU)");
                    devicesToUpdate.add(new UpdateStatus(zoneDevice));
                }
            }
        }

        UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - getUpdateList - Update List Size: " + devicesToUpdate.size());

        return devicesToUpdate;
    }

    /**
     * Sends an update message to a paired device given its update type.
     *
     * @param type   the type of update to send
     * @param device the device to update.
     */
    private boolean sendUpdateMessage(UpdateType type, UpdateStatus device) {
        // Returns true for any non-null device; the controller's replies are not examined.
        if (device == null) {
            UpdateLog.logInfo(logTag, "GarraBexUpdateSingleton - sendUpdateMessage returning false");
            return false;
        }

        String deviceId = device.getDeviceId();

        switch (type) {
            case SYS0_UPDATE: {
                // Uses the version recorded when the list was built, not a fresh query.
                int deviceVersion = parseVersion(digitsOnly(device.getOriginalVersion()));

                // Worked: 110500 is below 120001 and outside 103800..104999, so it gets the list
                // form with the recovery URL; 104200 and 130000 get the form with a formatted
                // recovery version.
                if (deviceVersion < 120001 && (deviceVersion < 103800 || deviceVersion > 104999)) {
                    ArrayList deviceList = new ArrayList();
                    deviceList.add(deviceId);

                    controllerSdk.dispatchCommand(4100000, UPDATE_MANAGER_TOKEN, deviceList, getRecoveryPlaycastUrl());
                }
                else {
                    String recoveryVersionString = Integer.toString(recoveryGarraBexVersion);
                    String formattedVersion = recoveryVersionString.charAt(0) + "." + recoveryVersionString.charAt(1) + "." + recoveryVersionString.charAt(2)
                        + "." + recoveryVersionString.substring(3, 6);

                    UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - sendUpdateMessage - RECOVERY sending: " + formattedVersion);

                    controllerSdk.dispatchCommand(4100001, UPDATE_MANAGER_TOKEN, deviceId, getRecoveryPlaycastUrl(), formattedVersion);
                }

                // CREATING_RECOVERY limits progress parsing to failures until the recovery
                // completes.
                device.setUpdateState(UpdateEnum.CREATING_RECOVERY);
                break;
            }

            case NORMAL_UPDATE: {
                ArrayList deviceList = new ArrayList();
                deviceList.add(deviceId);

                // The final request uses the same list form as the recovery request for old
                // versions, with the final archive URL.
                controllerSdk.dispatchCommand(4100000, UPDATE_MANAGER_TOKEN, deviceList, getPlaycastUrl());
                break;
            }

            default:
                break;
        }

        return true;
    }

    /**
     * Checks if any device of the group runs an older firmware than the bundled one.
     *
     * @param inDevice the device to check
     * @return a boolean indicating if this device needs an update.
     */
    private boolean needsUpdate(DeviceGroup inDevice) {
        // True when any named member is behind its bundle, with the Caprica5 or the main bundle
        // chosen by the member's model; an unreadable version (-1) counts as behind.
        boolean bGarraBexVersionIsBehind = false;

        for (String deviceName : inDevice.getAllNames()) {
            int currentDeviceVersion = parseVersion(digitsOnly(inDevice.getOutputByName(deviceName)));

            if (isCaprica5Model(inDevice.getBByName(deviceName)) ? caprica5GarraBexVersion > currentDeviceVersion : currentGarraBexVersion > currentDeviceVersion) {
                bGarraBexVersionIsBehind = true;
            }
        }

        return bGarraBexVersionIsBehind;
    }

    /**
     * Reads the bundled Caprica5 play-fi, recovery and Google Cast versions.
     */
    private synchronized void setCaprica5CurrentVersions() {
        // Values are reset first, so a missing file leaves -1, or an empty cast version, rather
        // than an older value.
        caprica5GarraBexVersion = -1;
        caprica5RecoveryVersion = -1;
        caprica5CastVersion = "";

        if (context != null) {
            AssetManager assetManager = context.getAssets();
            BufferedReader reader;
            InputStream inputStream;
            String line;
            try {
                inputStream = assetManager.open("SYSTEM5_GARRABEX_VERSION.txt");
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                line = reader.readLine();
                // Every line is parsed and the last one wins, so a trailing empty line leaves -1.
                while (line != null) {
                    caprica5GarraBexVersion = parseVersion(line);
                    UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - setCaprica5CurrentGarraBexVersion - line: " + line + ", mCaprica5CurrentGarraBexVersion = "
                        + caprica5GarraBexVersion);
                    line = reader.readLine();
                }
                reader.close();
                inputStream.close();
            }
            catch (IOException e) {
                UpdateLog.logInfo(logTag, "setCaprica5CurrentGarraBexVersion - IOException when trying to get GarraBexVersion");
            }

            try {
                inputStream = assetManager.open("RECOVERY5_GARRABEX_VERSION.txt");
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                line = reader.readLine();
                while (line != null) {
                    caprica5RecoveryVersion = parseVersion(line);
                    UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - setCaprica5CurrentGarraBexVersion(SYS0) - line: " + line + ", "
                        + "mCaprica5Sys0GarraBexVersion = " + caprica5RecoveryVersion);
                    line = reader.readLine();
                }
                reader.close();
                inputStream.close();
            }
            catch (IOException e) {
                UpdateLog.logInfo(logTag, "setCaprica5CurrentGarraBexVersion(SYS0) - IOException when trying to get GarraBexVersion for SYS0");
            }

            try {
                inputStream = assetManager.open("GOOGLE_CAST_VERSION.txt");
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                line = reader.readLine();
                while (line != null) {
                    // The cast version is kept as raw text and sent unchanged in Caprica5 final
                    // requests.
                    caprica5CastVersion = line;
                    UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton -  setCaprica5CurrentCastVersion - line: " + line + ", mCaprica5CurrentCastVersion = "
                        + caprica5CastVersion);
                    line = reader.readLine();
                }
                reader.close();
                inputStream.close();
            }
            catch (IOException e) {
                UpdateLog.logInfo(logTag, "setCaprica5CurrentCastVersion - IOException when trying to get GarraBexVersion for Google Cast");
            }
        }

        try {
            system5Url = "http://" + controllerSdk.getIpAddress() + ":8080/update/system5.zip";
        }
        catch (NullPointerException e) {
            UpdateLog.logError(logTag, "GarraBexUpdateSingleton - NullPointerException when getting IP Address", e);
            system5Url = "http://0.0.0.0:8080/update/system5.zip";
        }
    }

    /**
     * Checks if a device needs an MCU update, looking at its first device only.
     *
     * @param device the device to check
     * @return a boolean indicating if this device needs an update.
     */
    private boolean deviceNeedsMcuUpdate(DeviceGroup device) {
        // Only the first member name is checked, so other members of a group do not affect the
        // result.
        String friendlyName = device.getAllNames().get(0);

        return isMcuUpdateRequired(friendlyName, device.getPortByName(friendlyName), device.getBByName(friendlyName));
    }

    /**
     * Reads the bundled play-fi, recovery and MCU versions.
     */
    private synchronized void setCurrentGarraBexVersions() {
        // Reset first, so a missing file leaves -1, which blocks building any update list.
        currentGarraBexVersion = -1;
        recoveryGarraBexVersion = -1;

        if (context != null) {
            AssetManager assetManager = context.getAssets();
            BufferedReader reader;
            InputStream inputStream;
            String line;

            try {
                inputStream = assetManager.open("GARRABEX_VERSION.txt");
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                line = reader.readLine();
                // As in the Caprica5 reader, every line is parsed and the last one wins.
                while (line != null) {
                    currentGarraBexVersion = parseVersion(line);
                    UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - setCurrentGarraBexVersion - line: " + line + ", mCurrentGarraBexVersion = " + currentGarraBexVersion);
                    line = reader.readLine();
                }
                reader.close();
                inputStream.close();
            }
            catch (IOException e) {
                UpdateLog.logInfo(logTag, "setCurrentGarraBexVersion - IOException when trying to get GarraBexVersion");
            }

            try {
                inputStream = assetManager.open("RECOVERY_GARRABEX_VERSION.txt");
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                line = reader.readLine();
                while (line != null) {
                    recoveryGarraBexVersion = parseVersion(line);
                    UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - setCurrentGarraBexVersion(SYS0) - line: " + line + ", "
                        + "mSys0GarraBexVersion = " + recoveryGarraBexVersion);
                    line = reader.readLine();
                }
                reader.close();
                inputStream.close();
            }
            catch (IOException e) {
                UpdateLog.logInfo(logTag, "setCurrentGarraBexVersion(SYS0) - IOException when trying to get GarraBexVersion for SYS0");
            }

            Iterator i = mcuProductIds.iterator();
            while (i.hasNext()) {
                String productId = (String) i.next();

                try {
                    UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton - setCurrentGarraBexVersion(MCU) - productId: " + productId);
                    inputStream = assetManager.open("mcu/" + productId.toUpperCase() + ".txt");
                    reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                    int majorVersion;
                    line = reader.readLine();
                    if (line != null) {
                        UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - setCurrentGarraBexVersion(MCU major) - line: " + line);
                        majorVersion = parseVersion(line);
                    }
                    else {
                        majorVersion = -1;
                    }

                    int minorVersion;
                    line = reader.readLine();
                    if (line != null) {
                        UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - setCurrentGarraBexVersion(MCU minor) - line: " + line);
                        minorVersion = parseVersion(line);
                    }
                    else {
                        minorVersion = -1;
                    }

                    mcuVersions.put(productId, Pair.create(majorVersion, minorVersion));

                    reader.close();
                    inputStream.close();
                }
                catch (IOException e) {
                    // A missing file leaves no entry for the id, so checks that look up its pair
                    // find null and report no MCU update.
                    UpdateLog.logInfo(logTag, "setCurrentGarraBexVersion - IOException when trying to get GarraBexVersion for MCU");
                }
            }
        }

        try {
            playcastUrl = "http://" + controllerSdk.getIpAddress() + ":8080/update/playcast.zip";
        }
        catch (NullPointerException e) {
            UpdateLog.logError(logTag, "GarraBexUpdateSingleton - NullPointerException when getting IP Address", e);
            playcastUrl = "http://0.0.0.0:8080/update/playcast.zip";
        }
    }

    /**
     * Checks whether the MCU of a device is older than the bundled MCU version.
     *
     * @param deviceName the name of the device.
     * @param productId  the product id of the device.
     * @param modelId    the model id of the device.
     * @return a boolean indicating if the MCU requires an update.
     */
    private boolean isMcuUpdateRequired(String deviceName, String productId, String modelId) {
        String convertedProductId = convertProductId(productId);
        boolean isUpdateNeeded = false;

        // Non-MCU and Caprica5 models never need an MCU update; for other models, a bundle of at
        // least 300000 and a known MCU product id are required.
        if (isNonMcuModel(modelId)) {
            return false;
        }

        if (isCaprica5Model(modelId)) {
            return false;
        }

        if (currentGarraBexVersion >= 300000 && mcuProductIds.contains(convertedProductId)) {
            // Version parts are looked up by device name here, whereas checkMcuUpdateComplete
            // looks them up by region.
            int[] versionParts = controllerSdk.getVersionParts(deviceName);

            if (versionParts != null && versionParts.length == 2) {
                int firstPart = versionParts[0];
                int secondPart = versionParts[1];
                Pair mcuVersion = (Pair) mcuVersions.get(convertedProductId);

                // Crosswise comparison, as in checkMcuUpdateComplete: the bundled major is
                // compared with part 1, then the bundled minor with part 0. Worked: bundled (3, 7)
                // with parts [5, 3] needs an update, while parts [7, 3] do not.
                if (mcuVersion != null && (((Integer) mcuVersion.first).intValue() > secondPart
                    || (((Integer) mcuVersion.first).intValue() == secondPart && ((Integer) mcuVersion.second).intValue() > firstPart))) {
                    isUpdateNeeded = true;
                }
            }
        }

        return isUpdateNeeded;
    }

    /**
     * Sets the update mode of every device and marks it as waiting.
     *
     * @param devices      the devices to mark.
     * @param withRecovery whether devices outside the SYS0 range need a recovery update first.
     */
    private void markDevicesPleaseWait(List<UpdateStatus> devices, boolean withRecovery) {
        // Devices already in the recovery range (50104001..50108255 for Caprica5, 103800..104999
        // otherwise) always get NORMAL_UPDATE; the others get RECOVERY_UPDATE only when
        // withRecovery is true.
        for (int i = 0; i < devices.size(); i++) {
            UpdateStatus device = devices.get(i);
            if (device.getProduct() == DeviceModel.CAPRICA5) {
                int version = parseVersion(digitsOnly(device.getOriginalVersion()));
                if (version <= 50108255 && version >= 50104001) {
                    device.setUpdateStatus(UpdateMode.NORMAL_UPDATE);
                }
                else if (withRecovery) {
                    device.setUpdateStatus(UpdateMode.RECOVERY_UPDATE);
                }
                else {
                    device.setUpdateStatus(UpdateMode.NORMAL_UPDATE);
                }
            }
            else {
                int version = parseVersion(digitsOnly(device.getOriginalVersion()));
                if (version <= 104999 && version >= 103800) {
                    device.setUpdateStatus(UpdateMode.NORMAL_UPDATE);
                }
                else if (withRecovery) {
                    device.setUpdateStatus(UpdateMode.RECOVERY_UPDATE);
                }
                else {
                    device.setUpdateStatus(UpdateMode.NORMAL_UPDATE);
                }
            }

            // Pairing availability and AUX-IN are only logged; the device is still marked
            // PLEASE_WAIT and stays in the list.
            if (controllerSdk.getPairingAvailability(device.getData(), ZoneId.ZONE_0) != PairingAvailability.AVAILABLE_TO_PAIR_OR_LINK) {
                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - selectNextDeviceToUpdate - " + device.getModelName() + " is IN-USE");
            }
            else if (isSpeakerWithAuxIn(device)) {
                UpdateLog.logWarning(logTag, "GarraBexUpdateSingleton - selectNextDeviceToUpdate - " + device.getModelName() + " has AUX-IN");
            }

            device.setUpdateState(UpdateEnum.PLEASE_WAIT);
        }
    }

    private String getCastUrl() {
        return WebServerManager.getInstance().getHostAddress() + "normal/gc4a5.zip";
    }

    private String getSystem5Url() {
        return WebServerManager.getInstance().getHostAddress() + "normal/system5.zip";
    }

    private void sleepQuietly(long amount) {
        // On interrupt the flag is set again; the caller's next Thread.sleep then throws at once,
        // which clears it.
        try {
            Thread.sleep(amount);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts the updater thread for paired or remote devices.
     *
     * @return true if there was anything to update.
     */
    boolean startUpdate() {
        // Stops any running update first, so at most one set of threads and one hosting session
        // exist.
        stopUpdate();

        // ALL is checked first; false means no device is out of date, or the bundled versions or
        // files are missing.
        if (getUpdateList().size() == 0) {
            return false;
        }

        allDevices = new ArrayList();

        boolean pairedUpdateExists = false;
        // pairedDevices and remoteDevices are what getUpdateDevices shows until a thread builds
        // its own list; each thread rebuilds its list when it runs.
        pairedDevices = createListOfDevicesToUpdate(DeviceFilter.PAIRED);
        if (pairedDevices.size() > 0) {
            pairedUpdateExists = true;
        }

        allDevices.addAll(pairedDevices);

        boolean remoteUpdateExists = false;
        remoteDevices = createListOfDevicesToUpdate(DeviceFilter.REMOTE);
        if (remoteDevices.size() > 0) {
            remoteUpdateExists = true;
        }

        allDevices.addAll(remoteDevices);

        UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton - startUpdate - pairedUpdateExists: " + pairedUpdateExists + ", remoteUpdateExists: " + remoteUpdateExists);

        // With paired candidates, the paired thread runs first and starts the remote thread itself
        // when it ends; otherwise the remote thread starts directly.
        if (pairedUpdateExists) {
            pairedUpdaterThread = new PairedDeviceUpdaterThread();
            pairedUpdaterThread.start();
        }
        else if (updaterThreadType == UpdaterThreadType.MULTI_REMOTE_DEVICE_UPDATER_THREAD) {
            multiRemoteUpdaterThread = new MultiRemoteUpdaterThread();
            multiRemoteUpdaterThread.start();
        }
        else {
            deviceUpdaterThread = new DeviceUpdaterThread();
            deviceUpdaterThread.start();
        }

        // true can come back even when neither filter takes a device, for example a Caprica5 group
        // below 50600001 and outside the recovery range; the remote thread then finds nothing and
        // ends.
        return true;
    }

    int getCurrentGarraBexVersion() {
        return currentGarraBexVersion;
    }

    /**
     * Stops the update and resets all data structures.
     */
    void stopUpdate() {
        // Clears shared state and drops the locks and the hosting first, then terminates each
        // thread and nulls its field. Threads are not joined and leave their loops at their next
        // check, and nulling the paired field keeps that thread from starting a remote one.
        clearUpdateState();
        releaseWakeLocks();
        stopHostingUpdateFiles2();
        if (deviceUpdaterThread != null) {
            deviceUpdaterThread.terminate4(true);
            deviceUpdaterThread = null;
        }
        if (pairedUpdaterThread != null) {
            pairedUpdaterThread.terminate3();
            pairedUpdaterThread = null;
        }
        if (multiRemoteUpdaterThread != null) {
            multiRemoteUpdaterThread.terminate5(true);
            multiRemoteUpdaterThread = null;
        }
    }

    /**
     * Checks the devices of a layout against fixed minimum versions.
     *
     * @param layout the device's corresponding layout
     * @return an update check result
     */
    app.update.state.UpdateStatus checkDeviceUpdateAvailability(SpeakerLayout layout) {
        // Requires a known bundle version and present files; otherwise the answer is NO_UPDATE.
        if (currentGarraBexVersion != -1 && areUpdateFilesPresent()) {
            for (ChannelInfo channel : (List<ChannelInfo>) layout.getUniqueDevices()) {
                int firmwareVersion = parseVersion(digitsOnly(channel.getEncoding()));
                if (Integer.parseInt(digitsOnly(channel.getEncoding()).substring(0, 1)) == 5) {
                    if (50850027 > firmwareVersion) {
                        return app.update.state.UpdateStatus.UPDATE;
                    }
                    continue;
                }
                if (830045 > firmwareVersion) {
                    return app.update.state.UpdateStatus.UPDATE;
                }
            }
        }

        return app.update.state.UpdateStatus.NO_UPDATE;
    }

    app.update.state.UpdateStatus getNoUpdateAvailability(SpeakerLayout model) {
        return app.update.state.UpdateStatus.NO_UPDATE;
    }

    /**
     * Gets the list of all devices involved in the update.
     *
     * @return the list of available items
     */
    List getUpdateDevices() {
        // Refills the same list object on every call, from the live lists of running threads or
        // else the saved lists, so callers holding an earlier result see it change.
        if (allDevices == null) {
            allDevices = new ArrayList();
        }

        allDevices.clear();

        // A live paired thread's list is preferred; after that thread ends, the list it saved into
        // pairedDevices is shown.
        if ((pairedUpdaterThread != null) && pairedUpdaterThread.isAlive() && pairedUpdaterThread.isRunning()) {
            List threadDevices = pairedUpdaterThread.getDevices();
            if (threadDevices != null) {
                allDevices.addAll(threadDevices);
            }
        }
        else if (pairedDevices != null && pairedDevices.size() > 0) {
            allDevices.addAll(pairedDevices);
        }

        // Likewise for the remote side: the running thread of the configured type if there is one,
        // else the saved remote list.
        if ((updaterThreadType == UpdaterThreadType.MULTI_REMOTE_DEVICE_UPDATER_THREAD) && (multiRemoteUpdaterThread != null) && multiRemoteUpdaterThread.isAlive()
            && multiRemoteUpdaterThread.isRunning()) {
            List multiRemoteDevices = multiRemoteUpdaterThread.getDevices();
            if (multiRemoteDevices != null) {
                allDevices.addAll(multiRemoteDevices);
            }
        }
        else if ((updaterThreadType == UpdaterThreadType.DEVICE_UPDATER_THREAD) && (deviceUpdaterThread != null) && deviceUpdaterThread.isAlive()
            && deviceUpdaterThread.isRunning()) {
            List updaterThreadDevices = deviceUpdaterThread.getDevices();
            if (updaterThreadDevices != null) {
                allDevices.addAll(updaterThreadDevices);
            }
        }
        else if (remoteDevices != null && remoteDevices.size() > 0) {
            allDevices.addAll(remoteDevices);
        }

        return allDevices;
    }

    /**
     * Indicates if any layout that is neither excluded nor restricted has an update.
     */
    boolean hasUpdateForAnyDevice() {
        // Excluded layouts and restricted models are skipped; the first layout that needs an
        // update ends the search.
        for (SpeakerLayout layout : (List<SpeakerLayout>) controllerSdk.getGroupDevices()) {
            if (!layout.isExcluded() && !isRestrictedModel(layout.getModel()) && checkDeviceUpdateAvailability(layout) == app.update.state.UpdateStatus.UPDATE) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns only the digits of the given string.
     *
     * @param deviceVersion a given version string
     * @return a result containing just the digits of the string
     */
    String digitsOnly(String deviceVersion) {
        // Null stays null, which parseVersion turns into -1. Worked: v1.2-rc3 becomes 123.
        if (deviceVersion == null) {
            return null;
        }

        StringBuilder accumulator = new StringBuilder();
        char[] characters = deviceVersion.toCharArray();

        for (int characterIndex = 0; characterIndex < characters.length; characterIndex++) {
            char currentCharacter = characters[characterIndex];

            if (Character.isDigit(currentCharacter)) {
                accumulator.append(currentCharacter);
            }
        }

        return accumulator.toString();
    }

    Notification buildNotification() {
        // Built once and cached; later calls to setNotificationConfig do not change the cached
        // notification.
        if (this.notification != null) {
            return this.notification;
        }

        // The extra marks launches from this notification; SINGLE_TOP with CLEAR_TOP reuses a
        // running instance of the target activity rather than stacking another.
        Intent notificationIntent = new Intent(this.context, notificationTarget);
        notificationIntent.putExtra("solrovia.intent.action.GARRABEX_NOTIFICATION_SESSION_TYPE_EXTRA", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_FORWARD_RESULT |
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, and
        // FLAG_IMMUTABLE keeps receivers from changing it.
        PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, notificationIntent,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Resources res = this.context.getResources();
        final String ticker = res.getString(this.getNotificationTitleRes());
        final String notificationString = res.getString(this.getNotificationTextRes());

        // Ongoing, on the channel id update, showing the same text both as content and as big
        // text.
        notification = new NotificationCompat.Builder(context.getApplicationContext(), "update").setOngoing(true)
            .setShowWhen(false)
            .setSmallIcon(this.getNotificationIconRes())
            .setContentIntent(contentIntent)
            .setContentText(notificationString)
            .setContentTitle(ticker)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationString))
            .build();

        return notification;
    }

    void setNotificationConfig(int titleResId, int textResId, int iconResId, Class target) {
        // A non-null target makes each thread start and stop the notification service.
        this.notificationTarget = target;
        this.notificationTitleRes = titleResId;
        this.notificationTextRes = textResId;
        this.notificationIconRes = iconResId;
    }

    /**
     * Indicates if the model is a Play-Fi Manager (model 2) or a Play-Fi Host (model 3).
     */
    protected boolean isRestrictedModel(String model) {
        return model.equals("2") || model.equals("3");
    }

    /**
     * Determines whether or not a device is a GC device.
     *
     * @param deviceToCheck the device to check
     * @return true if any product id of the device contains the GC suffix.
     */
    public boolean isGcDevice(DeviceGroup deviceToCheck) {
        boolean returnValue;

        // For stereo pairs, any member whose port contains _GC after upper-casing counts;
        // otherwise the group's own name is checked. Worked: room_gc becomes ROOM_GC and matches.
        if (deviceToCheck.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
            returnValue = false;
            for (String name : deviceToCheck.getAllNames()) {
                if (deviceToCheck.getPortByName(name).toUpperCase(Locale.getDefault()).contains(gcSuffix)) {
                    returnValue = true;
                }
            }
        }
        else {
            returnValue = deviceToCheck.getName().toUpperCase(Locale.getDefault()).contains(gcSuffix);
        }

        return returnValue;
    }

    boolean isUpdateServerRunning() {
        // Only setUpdateServerRunning changes this flag; the updater threads do not.
        UpdateLog.logDebug("temp3", "isUpdateServerRunning: " + updateServerRunning);
        return updateServerRunning;
    }

    /**
     * Converts a string into its integer value.
     *
     * @param inStringVersion versioning string
     * @return the version in integer form. -1 if no version.
     */
    int parseVersion(String inStringVersion) {
        // Any exception, from null, empty, non-numeric or overflowing text, gives -1. Worked:
        // 12345678901 exceeds the int range and gives -1.
        int retValue;

        try {
            retValue = Integer.parseInt(inStringVersion);
        }
        catch (Exception e) {
            UpdateLog.logNotice(logTag, "GarraBexUpdateSingleton - convertStringToInt - Failed to parseInt, error is " + e);
            retValue = -1;
        }

        return retValue;
    }

    /**
     * Marks timed out devices as complete when they already run the current version.
     *
     * @param itemList the list of devices
     * @return the same list.
     */
    List searchForUpdatedDevicesWhichTimedOut(List itemList) {
        // A timed-out device becomes COMPLETE when its first item id is at the main bundle version
        // or when its item list is empty; otherwise it stays TIMEOUT.
        for (int i = 0; i < itemList.size(); i++) {
            UpdateStatus itemStatus = (UpdateStatus) itemList.get(i);

            if (itemStatus.getUpdateState() == UpdateEnum.TIMEOUT) {
                List deviceIds = itemStatus.getItemList();

                if (deviceIds.size() > 0 && !isProperlyUpdated((String) deviceIds.get(0), currentGarraBexVersion)) {
                    UpdateLog.logVerbose(logTag, "GarraBexUpdateSingleton - searchForUpdatedDevicesWhichTimedOut - did not find all devices");
                }
                else {
                    itemStatus.setUpdateState(UpdateEnum.COMPLETE);
                }
            }
        }

        return itemList;
    }

    boolean needsUpdateTarget(UpdateStatus status) {
        return needsUpdate(status.getData());
    }

    boolean targetNeedsMcuUpdate(UpdateStatus status) {
        return deviceNeedsMcuUpdate(status.getData());
    }

    synchronized void putRecoveryResponse(String deviceId, String responseMessage) {
        // A later response for the same id replaces the earlier one.
        recoveryResponses.put(deviceId, responseMessage);
    }

    /**
     * Signals that a progress message arrived.
     */
    synchronized void setUpdateRequestedLocked() {
        // Store the status with putUpdateStatus before calling this, because checkProgressUpdate
        // reads the map only after consuming the flag.
        updateRequested = true;
    }

    /**
     * Gets the available updates of a device, or of all devices in zone 0 when no device is given.
     *
     * @param device an update device or null
     * @return an update level
     */
    UpdateAvailability getUpdateAvailability(DeviceGroup device) {
        // With a device, its members are compared with the bundles; with null, the whole ALL list
        // decides. A missing bundle version or missing files give NO_UPDATE.
        if (device != null) {
            if (isCaprica5Model(device.getFirstB())) {
                if (caprica5GarraBexVersion == -1 || !areUpdateFilesPresent()) {
                    return UpdateAvailability.NO_UPDATE;
                }

                Map<String, Integer> deviceVersionMap = new HashMap<>();
                // Only Caprica5 members for which isBassDeviceByName is true are compared.
                for (String name : device.getAllNames()) {
                    if (!isCaprica5Model(device.getBByName(name)) || !device.isBassDeviceByName(name)) {
                        continue;
                    }
                    deviceVersionMap.put(name, parseVersion(digitsOnly(device.getOutputByName(name))));
                }

                for (Map.Entry<String, Integer> entry : deviceVersionMap.entrySet()) {
                    int deviceVersion = entry.getValue();
                    // Worked: with bundle 50871200, a member at 50870500 gives MANDATORY_UPDATE
                    // and one at 50871100 gives UPDATE. If no Caprica5 member is behind, the
                    // non-Caprica5 checks below still run.
                    if (caprica5GarraBexVersion > deviceVersion) {
                        if (caprica5GarraBexVersion >= 50104001 && deviceVersion < 50871005 && caprica5GarraBexVersion >= 50871005) {
                            return UpdateAvailability.MANDATORY_UPDATE;
                        }
                        return UpdateAvailability.UPDATE;
                    }
                }
            }

            if (currentGarraBexVersion == -1 || !areUpdateFilesPresent()) {
                return UpdateAvailability.NO_UPDATE;
            }

            Map<String, Integer> deviceVersionMap = new HashMap<>();
            for (String name : device.getAllNames()) {
                // Only non-Caprica5 members for which isBassDeviceByName is true are compared.
                if (isCaprica5Model(device.getBByName(name)) || !device.isBassDeviceByName(name)) {
                    continue;
                }
                deviceVersionMap.put(name, parseVersion(digitsOnly(device.getOutputByName(name))));
            }

            boolean bUpdateableUtility = false;
            for (Map.Entry<String, Integer> entry : deviceVersionMap.entrySet()) {
                int deviceVersion = entry.getValue();
                // Worked: 110019 or 110020 set the utility flag, 104200 is skipped as part of the
                // recovery range, and 100000 returns NO_LONGER_SUPPORTED at once.
                if (deviceVersion < 120069) {
                    if (deviceVersion != 110019 && deviceVersion != 110020) {
                        if (deviceVersion >= 103800 && deviceVersion <= 104999) {
                            continue;
                        }
                        return UpdateAvailability.NO_LONGER_SUPPORTED;
                    }
                    bUpdateableUtility = true;
                }
            }

            if (bUpdateableUtility) {
                return UpdateAvailability.NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY;
            }

            for (Map.Entry<String, Integer> entry : deviceVersionMap.entrySet()) {
                String name = entry.getKey();
                int deviceVersion = entry.getValue();

                // Worked with bundle 871200: a member at 870500 is MANDATORY_UPDATE because it is
                // below 871005, a member in 103800..104999 is below 120001 and also mandatory, and
                // one at 871100 is UPDATE. HashMap order is unspecified, so when members differ,
                // the member checked first decides.
                if (currentGarraBexVersion > deviceVersion) {
                    if (currentGarraBexVersion >= 103800) {
                        if (deviceVersion < 871005 && currentGarraBexVersion >= 871005) {
                            return UpdateAvailability.MANDATORY_UPDATE;
                        }

                        if (deviceVersion < 120001) {
                            return UpdateAvailability.MANDATORY_UPDATE;
                        }
                    }

                    return UpdateAvailability.UPDATE;
                }

                // A member at or above the bundle version can still make the update mandatory
                // through its MCU.
                if (isMcuUpdateRequired(name, device.getPortByName(name), device.getBByName(name))) {
                    return UpdateAvailability.MANDATORY_UPDATE;
                }
            }
        }
        else {
            // With no device given, the whole update list decides. A Caprica5 entry below 50871005
            // with a new enough bundle, or an entry needing MCU, makes the update mandatory;
            // otherwise the other entries are checked for support, mandatory and MCU updates.
            List<UpdateStatus> itemList = getUpdateList();

            // A Caprica5 entry below 50871005, with a bundle of at least 50871005, makes the
            // update mandatory.
            if (itemList.size() > 0) {
                if (caprica5GarraBexVersion >= 50104001) {
                    for (UpdateStatus status : itemList) {
                        if (status.getProduct() != DeviceModel.CAPRICA5) {
                            continue;
                        }

                        if (parseVersion(digitsOnly(status.getOriginalVersion())) < 50871005 && caprica5GarraBexVersion >= 50871005) {
                            return UpdateAvailability.MANDATORY_UPDATE;
                        }

                        if (targetNeedsMcuUpdate(status)) {
                            return UpdateAvailability.MANDATORY_UPDATE;
                        }
                    }
                }

            }

            if (itemList.size() > 0) {
                boolean bUpdateableUtility = false;

                for (UpdateStatus status : itemList) {
                    if (status.getProduct() == DeviceModel.CAPRICA5) {
                        continue;
                    }

                    int savedDeviceVersion = parseVersion(digitsOnly(status.getOriginalVersion()));
                    // Same support rules as for a single device, applied to the original versions
                    // recorded for non-Caprica5 entries.
                    if (savedDeviceVersion < 120069) {
                        if (savedDeviceVersion != 110019 && savedDeviceVersion != 110020) {
                            if (savedDeviceVersion >= 103800 && savedDeviceVersion <= 104999) {
                                continue;
                            }
                            return UpdateAvailability.NO_LONGER_SUPPORTED;
                        }
                        bUpdateableUtility = true;
                    }
                }

                if (bUpdateableUtility) {
                    return UpdateAvailability.NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY;
                }

                if (currentGarraBexVersion >= 103800) {
                    for (UpdateStatus status : itemList) {
                        if (status.getProduct() == DeviceModel.CAPRICA5) {
                            continue;
                        }

                        int savedDeviceVersion = parseVersion(digitsOnly(status.getOriginalVersion()));

                        // A non-Caprica5 entry below 871005 with a bundle at or above it, below
                        // 120001, or needing an MCU update makes the update mandatory.
                        if (savedDeviceVersion < 871005 && currentGarraBexVersion >= 871005) {
                            return UpdateAvailability.MANDATORY_UPDATE;
                        }

                        if (savedDeviceVersion < 120001) {
                            return UpdateAvailability.MANDATORY_UPDATE;
                        }

                        if (targetNeedsMcuUpdate(status)) {
                            return UpdateAvailability.MANDATORY_UPDATE;
                        }
                    }
                }

                // Any non-empty list that passed all the checks is a plain UPDATE; an empty list
                // falls through to NO_UPDATE.
                return UpdateAvailability.UPDATE;
            }
        }

        return UpdateAvailability.NO_UPDATE;
    }

    /**
     * Records a reboot response of a device.
     *
     * @param inDeviceId the id of the device which has responded.
     */
    synchronized void addResponse(String inDeviceId) {
        // Duplicates are kept: hasRebootResponse only tests whether the id is present, and
        // clearUpdateState empties the list.
        UpdateLog.logVerbose("temp3", "Response from " + inDeviceId);

        pendingResponses.add(inDeviceId);
    }

    /**
     * Checks to see whether any of the updater threads is alive and running.
     *
     * @return a boolean indicating whether an update is in progress
     */
    boolean isAnyUpdaterRunning() {
        // A thread counts only when it is alive and in its running state, so one that has been
        // terminated but has not yet exited reports false.
        if ((multiRemoteUpdaterThread != null) && multiRemoteUpdaterThread.isAlive() && multiRemoteUpdaterThread.isRunning()) {
            return true;
        }
        else if ((deviceUpdaterThread != null) && deviceUpdaterThread.isAlive() && deviceUpdaterThread.isRunning()) {
            return true;
        }
        else if ((pairedUpdaterThread != null) && pairedUpdaterThread.isAlive() && pairedUpdaterThread.isRunning()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns true if update files are present.
     */
    boolean areUpdateFilesPresent() {
        // Set by verifyUpdateFilesExist during initialize.
        return updateFilesPresent;
    }

    void setUpdateServerRunning(boolean serverState) {
        UpdateLog.logDebug("temp3", "setUpdateServerRunning: " + serverState);
        updateServerRunning = serverState;
    }

    /**
     * Stores the progress message received from a device.
     */
    synchronized void putUpdateStatus(String deviceId, String statusMessage) {
        // A later status for the same device replaces the earlier one, so only the latest message
        // is read.
        updateStatusMap.put(deviceId, statusMessage);
    }
}
