package com.solrovia.garrabex.sdk.controller;

/**
 * What a zone's connection to its primary speaker is for (see
 * CommandSSLSenderReceiverThread.pairWithPrimarySpeaker): playback, or a firmware update, during
 * which track data requests are ignored.
 */
public enum PairingMode {
    PLAY_FI,
    UPDATE
}
