/*
 * Declares the calls a speaker browser view accepts. Most take a module id string, session calls
 * take device or session ids, zone calls take a ZoneId, and two methods return LoaderManager
 * instances.
 */
package com.solrovia.garrabex.speaker;

import androidx.loader.app.LoaderManager;

import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import app.update.state.UpdateAvailability;

import app.zone.control.ZoneMenuEntry;

public interface SpeakerBrowserView {
    void onSourceDeselected(String moduleId);
    void onReady();
    void setModuleActive(String moduleId);
    void refreshModule(String moduleId);
    boolean onBackPressed(boolean actionModeActive);
    void applyChange(String moduleId);
    void onSourceSelected(ZoneMenuEntry entry, String moduleId);
    void showUpdateRunning(String moduleId);
    void closeView();
    void removeSession(String deviceId);
    void updateSession(String deviceId);
    void showCommunicationLost(String moduleId);
    /**
     * Takes a whole PlaybackState rather than an id, unlike the other session calls.
     */
    void showExternalSource(PlaybackState session);
    void setPlaybackIndicatorVisible(boolean visible);
    void updateZone(ZoneId zone);
    void renameSession(String sessionId, String deviceId);
    void showSessionClosed(String moduleId);
    /**
     * Pairs an UpdateAvailability with the id of the module it concerns.
     */
    void requestUpdate(UpdateAvailability availability, String moduleId);
    void showTakenOver(String moduleId);
    void clearZone(ZoneId zone);
    void selectZone(String moduleId, boolean focus);
    void onGarraBexStateChanged(ZoneId zone);
    LoaderManager getLoaderManager();
    LoaderManager getModuleLoaderManager();
    void onPrimaryDevicePoweredOff(String moduleId);
    void onPrimaryRemoteClosed(String moduleId);
    void onRemoteClosedFocus(String moduleId);
    void onPrimaryDeviceSourceSwitch(String moduleId);
    void onFocusModuleChangedSimple(String moduleId);
    void dismissMusicServiceDialog();
}
