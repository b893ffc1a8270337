package com.solrovia.garrabex.speaker;

import androidx.loader.app.LoaderManager;

import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import app.update.state.UpdateAvailability;

import app.zone.control.ZoneMenuEntry;

/**
 * This is the view contract for the speaker browser. It shows errors, messages, titles, headlines,
 * web pages, terms of use, zones, playback state and update availability. It also exposes its
 * LoaderManager and can be closed, reset or refreshed.
 */
public interface SpeakerBrowserView {
    void showMsdxError(String msDXError);
    void refreshView();
    void showHeadline(String headline);
    void showServerReply(String replyFromServer);
    boolean checkSwipeRender(boolean isSwipeRenderActivity);
    void showError(String errorMessage);
    void showTermsOfUse(ZoneMenuEntry zme, String termsOfUsePage);
    void showUsername(String username);
    void closeView();
    void showTitle(String title);
    void displayError(String errorMessage);
    void reportError(String errorMessage);
    void showPlaybackState(PlaybackState playbackState);
    void setEnabledState(boolean b);
    void updateZone(ZoneId zone);
    void showWebPage(String title, String url);
    void onError(String errorMessage);
    void showUpdateAvailability(UpdateAvailability validationResult, String audioDeviceName);
    void resetView();
    void setHeadline(String headline);
    void selectZone(ZoneId zone);
    void handleError(String errorMessage);
    void showMessage(String message, boolean resetModule);
    void setPageTitle(String title);
    void presentError(String errorMessage);
    void refreshZone(ZoneId zone);
    LoaderManager getLoaderManager();
    void notifyError(String errorMessage);
}
