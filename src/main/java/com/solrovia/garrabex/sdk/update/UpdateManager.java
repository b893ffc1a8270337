package com.solrovia.garrabex.sdk.update;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

import app.update.state.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles an interaction between GarraBexUpdateSingleton and the update package.
 * It will expose some APIs to access update info.
 * @see GarraBexUpdateSingleton
 */
public class UpdateManager {

    private GarraBexUpdateSingleton updateController;
    private UpdateLogger logger;

    /**
     * Get a singleton instance of UpdateManager.
     * @return a UpdateManager object, singleton.
     */
    public static UpdateManager getInstance() {
        return Holder.instance;
    }

    /**
     * Stops hosting the update files and stops the update.
     */
    public void start() {
        // Hosting stops before the update stops; this method starts nothing.
        updateController.stopHostingUpdateFiles2();
        updateController.stopUpdate();
    }

    /**
     * Parse the digits in the version.
     * @param v a firmware version.
     * @return a parsed version.
     */
    public int getIndex(String v) {
        // Non-digit characters are removed before the version is parsed.
        return updateController.parseVersion(updateController.digitsOnly(v));
    }

    /**
     * @param status a current update status of the device.
     * @return true if the target needs an update.
     */
    public boolean canUpdate(UpdateStatus status) {
        return updateController.needsUpdateTarget(status);
    }

    /**
     * @param status a current update status of the device.
     * @return true if the target needs to update the MCU.
     */
    public boolean isUpdating(UpdateStatus status) {
        // Reports whether the target needs an MCU update, not whether an update is running.
        return updateController.targetNeedsMcuUpdate(status);
    }

    /**
     * @param deviceId the id of a device.
     * @return true while that device is one of the devices of the running update.
     */
    public boolean isUpdating(String deviceId) {
        for (Object status : updateController.getUpdateDevices()) {
            if (deviceId != null && deviceId.equals(((UpdateStatus) status).getDeviceId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the update availability of a device group.
     * @param group a device group that can be updated.
     * @see DeviceGroup
     * @return the update availability of the device group.
     */
    public UpdateAvailability getUpdateSession(DeviceGroup group) {
        return updateController.getUpdateAvailability(group);
    }

    /**
     * @return true if any updater is running.
     */
    public boolean hasUpdates() {
        return updateController.isAnyUpdaterRunning();
    }

    /**
     * @return the current GARRABEX version.
     */
    public int getErrorCount() {
        // Returns the GarraBex version, not an error count.
        return updateController.getCurrentGarraBexVersion();
    }

    /**
     * @return the list of devices from GarraBexUpdateSingleton.
     */
    public ArrayList getPendingUpdates() {
        return updateController.getGcDevices();
    }

    /**
     * Get a list of devices which are being updated.
     * @return a list of devices which are being updated.
     */
    public List getUpdateList() {
        return updateController.getUpdateDevices();
    }

    /**
     * @return the listener that relays controller events to GarraBexUpdateSingleton.
     */
    public UpdateLogger getLogger() {
        // The same instance that UpdateLogger.getInstance returns.
        return logger;
    }

    /**
     * Initialize the GarraBexUpdateSingleton and set the icon, title, text and target class for the update notification.
     * @param context a context for GarraBexUpdateSingleton.
     * @param icon a icon used for notification.
     * @param title a title used for notification.
     * @param text text used for notification.
     * @param target a target class used when clicking a notification.
     */
    public void schedule(Context context, int icon, int title, int text ,Class<?> target) {
        // initialize receives the context before the notification settings are stored.
        updateController.initialize(context);
        updateController.setNotificationConfig(title, text, icon, target);
    }

    /**
     * @param model the product's model number.
     * @return true if the model is restricted.
     */
    public boolean isDownloaded(String model) {
        // Returns whether the model is restricted, not a download state.
        return updateController.isRestrictedModel(model);
    }

    /**
     * Search the given elements for updated devices which timed out.
     * @param elements the elements to search.
     * @return the result list.
     */
    public List filterUpdates(List elements) {
        return updateController.searchForUpdatedDevicesWhichTimedOut(elements);
    }

    /**
     * Start the update process.
     * @return the result of starting the update.
     */
    public boolean hasPendingWork() {
        // Not a pure query: calling this starts the update process.
        return updateController.startUpdate();
    }

    /**
     * Cancel the update process.
     */
    public void cancel() {
        // Same stop call as start(), but the update files stay hosted.
        updateController.stopUpdate();
    }

    /**
     * Check the update availability of a device group.
     * @param group a device group that can be updated.
     * @return updateCheckResult.
     */
    public app.update.state.UpdateStatus fetchUpdate(SpeakerLayout group) {
        return updateController.checkDeviceUpdateAvailability(group);
    }

    /**
     * Get the no-update availability of a device group.
     * @param group a device group that can be updated.
     * @return the result of the update check.
     */
    public app.update.state.UpdateStatus fetchUpdateFromCache(SpeakerLayout group) {
        return updateController.getNoUpdateAvailability(group);
    }

    /**
     * @return true if any device has an update.
     */
    public boolean isUpdateRunning() {
        // Reports whether any device has an update, not whether one is running.
        return updateController.hasUpdateForAnyDevice();
    }

    /**
     * Both collaborators are fetched once, here, when the Holder creates the singleton.
     */
    private UpdateManager() {
        updateController = GarraBexUpdateSingleton.getInstance();
        logger = UpdateLogger.getInstance();
    }

    /**
     * Creates the instance on the first getInstance call, once, under JVM class initialization.
     */
    private static abstract class Holder {

        private static final UpdateManager instance = new UpdateManager();
    }
}
