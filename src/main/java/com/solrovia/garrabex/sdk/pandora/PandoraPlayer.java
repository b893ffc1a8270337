/*
 * Singleton PlayerCallback that lets the generic player layer drive the Pandora source. Each
 * callback forwards to the shared PandoraSingleton controller and mostly drops the media source
 * and zone arguments. The exceptions are requestPlay and getPlaybackStatus, which give fixed
 * answers, and isCurrent, which itself reports an unsupported partner to the player and the error
 * handler.
 */
package com.solrovia.garrabex.sdk.pandora;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.PlayerCallback;
import com.solrovia.garrabex.sdk.player.PlayerComponents;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import app.pandora.PandoraErrorHandler;
import app.pandora.PandoraStatus;

class PandoraPlayer implements PlayerCallback {

    private final PandoraSingleton controller = PandoraSingleton.getInstance();

    private PandoraPlayer() {
        // private constructor
    }

    static PandoraPlayer getInstance() {
        return PlayerInstanceHolder.instance;
    }

    @Override
    public void release() {
        controller.reset();
    }

    @Override
    public PlaybackResult prepare(MediaSource source, boolean useZone, ZoneId zone) {
        // Only the useZone flag reaches the controller; source and zone are ignored.
        return controller.selectAudioFormat(useZone);
    }

    /**
     * A station has no previous track to go back to.
     */
    @Override
    public boolean requestPlay(MediaSource source, boolean useZone, ZoneId zone) {
        return false;
    }

    @Override
    public boolean requestPause(MediaSource source, boolean useZone, ZoneId zone) {
        // The zone flag and the zone go to the controller, and its next-track result becomes the
        // answer.
        return controller.advanceToNextTrack(useZone, zone);
    }

    @Override
    public void setMuted(boolean mute) {
        // The mute flag is passed on as the controller's feature-enabled flag.
        controller.setFeatureEnabled(mute);
    }

    @Override
    public boolean onTrackChanged(MediaSource source, ZoneId zone, boolean reconnect) {
        return controller.resumeCollection(source, zone, reconnect);
    }

    @Override
    public boolean hasNext() {
        // True only when a current track exists and has been marked as an ad; with no track this
        // returns false instead of throwing.
        return controller.getCurrentTrack() != null && controller.getCurrentTrack().isAd();
    }

    @Override
    public boolean canPlayItem(DeviceGroup device, ZoneId zone) {
        // The zone is not used; support depends on the device group alone.
        return controller.isSupportedDevice(device);
    }

    @Override
    public boolean isCurrent(ZoneId zone) {
        boolean supported = controller.checkDeviceSupport();
        // When the controller reports no device support, this dispatches two commands to the
        // player facade for this zone and reports PARTNER_NOT_SUPPORTED to the error handler, then
        // returns false. A supported device gets true with no side effects.
        if (!supported) {
            PlayerFacade.getInstance().dispatchCommand(391808, "fe23ht2207d99r74oif169a5fwz035h634g65q64", zone);
            PlayerFacade.getInstance().sendCommand(zone, 9932677);
            PandoraErrorHandler.getInstance().notifyError(PandoraStatus.PARTNER_NOT_SUPPORTED, zone);
        }
        return supported;
    }

    @Override
    public void stopAll() {
        controller.resetState();
    }

    @Override
    public boolean isReady(MediaSource source, ZoneId zone) {
        return controller.handlesSource(source, zone);
    }

    @Override
    public PlaybackResult getPlaybackStatus(MediaSource source, ZoneId zone) {
        // Returns the shared PlayerComponents.stats object whatever the source or zone.
        return PlayerComponents.stats;
    }

    private abstract static class PlayerInstanceHolder {
        private static final PandoraPlayer instance = new PandoraPlayer();
    }
}
