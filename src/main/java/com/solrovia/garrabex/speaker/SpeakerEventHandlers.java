/*
 * Four static handlers for connection states with empty bodies, so calling any of them does
 * nothing.
 */
package com.solrovia.garrabex.speaker;

public abstract class SpeakerEventHandlers {
    public static void handleConnected(final SpeakerDialogs.DialogCallback listener) {
    }

    public static void handleConnecting(final SpeakerDialogs.DialogCallback listener) {
    }

    public static void handleDisconnected(final SpeakerDialogs.DialogCallback listener) {
    }

    public static void handleError(final SpeakerDialogs.DialogCallback listener) {
    }
}
