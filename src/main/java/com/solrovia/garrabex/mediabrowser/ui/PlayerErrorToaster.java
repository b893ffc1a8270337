package com.solrovia.garrabex.mediabrowser.ui;

import android.content.Context;
import android.widget.Toast;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.PlaybackError;

/**
 * Shows toasts for playback error codes.
 */
abstract class PlayerErrorToaster {
    /**
     * Show a toast dialog for a particular error type.
     *
     * @param context A context to use for displaying the toast.
     * @param error   Error code that will be displayed in the dialog.
     */
    static void showError(Context context, PlaybackError error) {
        int errorMessage;
        // error must be non-null, since a switch on a null enum throws NullPointerException. Any
        // code not listed falls to the generic playback message.
        switch (error) {
            // Size and duration failures share one "too short" message.
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                errorMessage = StringResourceIds.fileTooShortError;
                break;

            case SAMPLE_RATE_NOT_SUPPORTED:
                errorMessage = StringResourceIds.sampleRateNotSupportedError;
                break;

            case BIT_DEPTH_NOT_SUPPORTED:
                errorMessage = StringResourceIds.bitDepthNotSupportedError;
                break;

            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                errorMessage = StringResourceIds.channelCountNotSupportedError;
                break;

            case UNKNOWN_FILE_FORMAT:
                errorMessage = StringResourceIds.unknownFileFormatError;
                break;

            case UNSUPPORTED_FILE_FORMAT:
                errorMessage = StringResourceIds.unsupportedFileFormatError;
                break;

            case PLAYER_IS_BUSY:
                errorMessage = StringResourceIds.playerBusyError;
                break;

            default:
                errorMessage = StringResourceIds.playbackError;
                break;
        }

        // errorMessage is a string resource id, which makeText resolves through the given context.
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
    }
}
