package com.solrovia.garrabex.sdk.controller;

/**
 * The phone's player that streams a track to a zone's primary speaker. Each zone's
 * CommandSSLSenderReceiverThread reports the speaker's requests to it (track data, metadata,
 * transport) and asks it for the streaming state. Every call names the zone.
 */
interface PublicPlayer {

    boolean canReplay(int zoneId);
    boolean hasQueue(int zoneId);
    void replay(int zoneId, boolean fromStart);
    void pause(int zoneId);
    boolean playNextTrack(int zoneId, boolean userRequested, boolean fromGateway, boolean skipped);
    boolean playPreviousTrack(int zoneId, boolean toStart);
    boolean skipCurrentTrack(int zoneId);
    void toggleRepeat(int zoneId);
    void toggleShuffle(int zoneId);

    String getName(int zoneId);
    String getServiceId(int zoneId);
    String getContentId(int zoneId);
    SongInfo getCurrentSongInfo(int zoneId);
    void setDeviceName(String deviceName, int zoneId);

    boolean isAvailable(int zoneId);
    boolean isConnected(int zoneId);
    boolean isLinked(int zoneId);
    boolean isNextTrackReady(int zoneId);
    boolean isOpen(int zoneId);
    boolean isPlaying(int zoneId);
    boolean isPresent(int zoneId);
    boolean isShuffled(int zoneId);
    boolean isSupported(int zoneId);
    boolean isValid(int zoneId);

    void notifyPaused(int zoneId);
    void notifyPlaying(int zoneId);
    void notifyResumed(int zoneId);
    void onBufferUnderrun(int zoneId);
    void onPaused(int zoneId);
    void onServiceLoginRequest(int zoneId, String message, String serviceName, String entitlementData);
    void onStreamingStarted(int zoneId);
    void onTrackChangedSent(int zoneId);
    void onTrackNearlyFinished(int zoneId, int bytesRead);
    void resetTrackProgress(int zoneId);
    void sendFirstChunk(int zoneId);
    void sendNextChunk(int zoneId);

    void setDataPending(boolean pending, int zoneId);
    void setEnabled(boolean enabled, int zoneId);
    void setFlag(boolean flag, int zoneId);
    void setJustSentTrackChangedCommand(boolean sent, int zoneId);
    void setMetadataPending(boolean pending, int zoneId);
    void setNextTrackPending(boolean pending, int zoneId);
    void setOpen(boolean open, int zoneId);
    void setPaired(boolean paired, int zoneId);
    void setSeekPending(boolean pending, int zoneId);
    void setSendingTrackData(boolean sending, int zoneId);
    void setStreamDataPending(boolean pending, int zoneId);
}
