/*
 * Reacts to media-source changes reported for any zone, acting only when the report is for this
 * module's paired zone and the source really changed. It refreshes title, artwork and progress
 * through the player manager. Then, unless preset playback is still initializing, it looks up the
 * service for the new source, runs the playback-display update and asks the presenter view to
 * refresh this zone.
 */
package com.solrovia.garrabex.speaker;

import android.util.Log;

import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.WeakReferenceHelper;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaChangeListener;
import com.solrovia.garrabex.sdk.player.MediaSource;

import app.zone.control.ZoneMenuEntry;

class PlayerStateListener implements MediaChangeListener {

    final ZoneModule zoneModule;

    PlayerStateListener(ZoneModule zoneModule) {
        this.zoneModule = zoneModule;
    }

    private void updateCurrentSpeaker(SpeakerBrowserView presenter) {
        presenter.updateZone(zoneModule.getZoneEnum());
    }

    @Override
    public void onMediaChanged(ZoneId zoneId, MediaSource oldSource, MediaSource newSource) {
        /* Make sure that this notification was for this Zone */
        if(zoneId == zoneModule.getZoneEnum() && zoneModule.isZonePaired() && oldSource != newSource) {
            // A switch to NO_MUSIC_SOURCE passes the outer checks but triggers no update at all.
            if (newSource != MediaSource.NO_MUSIC_SOURCE) {
                // These three refreshes run before the preset check, so they still happen while
                // preset playback is initializing.
                zoneModule.playerManager.updateTitle(zoneModule, ZoneModule.getZoneEnumOf(zoneModule));
                zoneModule.playerManager.updateArtwork(zoneModule, ZoneModule.getZoneEnumOf(zoneModule));
                zoneModule.playerManager.updateProgress(zoneModule, ZoneModule.getZoneEnumOf(zoneModule));
                // The playback display is not updated while preset playback is still initializing
                if(zoneModule.playerState.getConnectionState(zoneModule.getModuleName()) == ConnectionState.PRESET_PLAYBACK_INITIALIZATION_IN_PROGRESS) {
                    Log.d(zoneModule.getModuleName(), "Media changed while preset playback initialization in progress.");
                    return;
                }

                // The service entry is found by mapping the new source to its service through
                // ApplicationSingleton.
                ZoneMenuEntry service = zoneModule.app.getServiceInfo(ApplicationSingleton.getServiceForSource(newSource));
                // A colour resource of -1 means the service has none, so the zone color resource is
                // used instead.
                if (service.getSummaryRes() != -1) {
                    ContextCompat.getColor(zoneModule.context, service.getSummaryRes());
                } else {
                    ContextCompat.getColor(zoneModule.context, ZoneModule.getZoneColorRes(zoneModule));
                }

                ZoneModule.runUpdatePlaybackDisplay(zoneModule, service, newSource);

                // The view refresh comes last, after the playback display has been updated.
                WeakReferenceHelper.invokeIfAlive(zoneModule.presenterRef, view -> updateCurrentSpeaker((SpeakerBrowserView) view));
            }
        }
    }

}
