/*
 * Shows a non-cancelable timeout dialog after PandoraInteractionTimer has stopped playback and
 * launched this activity. The dialog's Continue button re-arms the timer, refreshes PandoraApi,
 * flushes the zone and disables the playback flag, then finishes the activity. onDestroy repeats
 * the timer resume and flag reset, so they also run when the activity ends some other way.
 */
package com.solrovia.garrabex.pandora;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.GarraBexActivityWithOptions;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import androidx.appcompat.app.AlertDialog;

/**
 * An Activity used to display the Pandora Playback Timeout Dialog when PandoraInteractionTimer has been running whilst
 * Pandora is the current MediaSource for greater than 8 hours.
 */
public class PandoraPlaybackTimeoutDialogActivity extends GarraBexActivityWithOptions {
    /**
     * Stays null until the first showTimeoutDialog call, and onResume uses it as a marker that the
     * dialog has already been shown for this instance.
     */
    private AlertDialog.Builder dialogBuilder;

    /**
     * Displays the dialog.
     */
    private void showTimeoutDialog() {
        // Uses the same listener-or-current-zone rule as the timer thread, and captures the zone
        // when the dialog is built, so Continue flushes this zone even if the current zone changes
        // before the click.
        ZoneId lockedZone = PandoraApi.getInstance().getListener() == null ? GarraBexController.getInstance().getCurrentZone() : PandoraApi.getInstance().getListener();

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(PandoraPlaybackTimeoutDialogActivity.this);
        builder.setTitle(StringResourceIds.pandora_playback_timeout_title);
        builder.setMessage(StringResourceIds.pandora_playback_timeout_message);
        // The dialog cannot be cancelled, so pressing Continue is the user's way out of it.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    // Consume the initial search key press
                    return true;
                }
                // Allow event to be handled normally
                return false;
            }
        });
        builder.setPositiveButton(StringResourceIds.pandora_playback_timeout_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The timer thread nulled its reference through stopTimer before launching this
                // activity, so this call starts a fresh thread; the later call from onDestroy then
                // finds that thread and only sets running.
                PandoraInteractionTimer.resumeTimer(PandoraPlaybackTimeoutDialogActivity.this.getApplication());
                PandoraApi.getInstance().refresh();
                PlayerFacade.getInstance().flushZone(lockedZone);
                PandoraApi.getInstance().setPlaybackEnabled(false);
                PandoraPlaybackTimeoutDialogActivity.this.finish();
            }
        });

        dialogBuilder = builder;
        dialogBuilder.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the Continue handler's finish() as well as on any other teardown, and starts
        // a new timer thread only when none exists.
        PandoraInteractionTimer.resumeTimer(getApplication());
        PlayerFacade.getInstance().clearAll();
        PandoraApi.getInstance().setPlaybackEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // only force create the dialog on resume if it hasn't been created already
        if (dialogBuilder == null) {
            showTimeoutDialog();
        }
    }
}
