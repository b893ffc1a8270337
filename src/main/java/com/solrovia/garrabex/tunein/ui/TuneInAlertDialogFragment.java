package com.solrovia.garrabex.tunein.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.solrovia.garrabex.sdk.tunein.models.Child;
import com.solrovia.garrabex.ResourceIdsSetSeven;

import dialogs.PlaybackSource;

/**
 * The GarraBex-specific alert dialog fragment used to display TuneIn alerts to the user. Cancellation and dismissal
 * are reported to the hosting screens through local broadcasts.
 */
public final class TuneInAlertDialogFragment extends PlaybackSource {

    public enum AlertType {
        GENERAL_ERROR,
        PARTNER_NOT_SUPPORTED,
        REMOVE_FAVORITE,
        ITEM_DETAILS,
        SETTINGS_DIALOG
    }

    /**
     * Both stay null when the argument guard in onCreate fails. Every alertType check below is then
     * false, so the dialog is not cancelable, shows no icon and has no positive button.
     */
    private Child item;
    private AlertType alertType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The keys must match the ones the sender put into the arguments. The stored values
            // must be a Child and an AlertType, or the casts throw ClassCastException.
            item = (Child) requireArguments().getSerializable("alert_dialog_object");
            alertType = (AlertType) requireArguments().getSerializable("alert_dialog_taskenum");
        }
    }

    @Override
    protected String getDialogTitle() {
        String title = mTitle;
        if (title != null) {
            // Only REMOVE_FAVORITE titles go through Html.fromHtml. Other titles are returned as
            // they are, and a null title gives null.
            return alertType == AlertType.REMOVE_FAVORITE ? Html.fromHtml("<b>" + title + "</b>").toString() : title;
        }
        return null;
    }

    @Override
    protected int getTitleVisibility() {
        // mTitle must be non-null here. An empty title hides the view instead of leaving a blank
        // line; subtitle and description follow the same rule.
        return mTitle.length() > 0 ? View.VISIBLE : View.GONE;
    }

    @Override
    protected String getTitleText() {
        return mTitle;
    }

    @Override
    protected int getSubtitleVisibility() {
        return mSubTitle.length() > 0 ? View.VISIBLE : View.GONE;
    }

    @Override
    protected String getSubtitleText() {
        return mSubTitle;
    }

    @Override
    protected int getDescriptionVisibility() {
        return mDescription.length() > 0 ? View.VISIBLE : View.GONE;
    }

    @Override
    protected String getDescriptionText() {
        return mDescription;
    }

    @Override
    protected String getMessage() {
        return mDescription;
    }

    @Override
    protected int getCustomLayoutResId() {
        return 0;
    }

    @Override
    protected boolean isListDialog() {
        return false;
    }

    @Override
    protected boolean hasNegativeButton() {
        return mNegativeButtonText != null;
    }

    @Override
    protected int getNeutralButtonTextResId() {
        return 0;
    }

    @Override
    protected boolean isDialogCancelable() {
        // Only the settings dialog can be cancelled, which is why onDialogCancelled broadcasts
        // only for that type.
        return alertType == AlertType.SETTINGS_DIALOG;
    }

    @Override
    protected void onDialogCancelled() {
        //If the user cancelled the settings dialog, notify the listeners
        if (alertType == AlertType.SETTINGS_DIALOG) {
            // The action string must match the one the hosting screens listen for.
            Intent personalServiceIntent = new Intent("com.solrovia.garrabex.tunein.cancel_settings_dialog");
            mBroadcastManager.sendBroadcast(personalServiceIntent);
        }
    }

    @Override
    protected int getIconResId() {
        return alertType == AlertType.ITEM_DETAILS ? ResourceIdsSetSeven.reminder_icon_alert_icon : ResourceIdsSetSeven.empty_icon_alert_icon;
    }

    @Override
    protected boolean hasNeutralButton() {
        return false;
    }

    @Override
    protected void initCustomViews() {

    }

    @Override
    protected boolean hasCheckbox() {
        return false;
    }

    @Override
    protected boolean shouldShowIcon() {
        return alertType == AlertType.ITEM_DETAILS;
    }

    @Override
    protected boolean hasPositiveButton() {
        return mPositiveButtonText != null && alertType != null;
    }

    @Override
    protected void setupButtons() {
        //The positive button asks for the location settings to be enabled
        if (alertType == AlertType.SETTINGS_DIALOG) {
            mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((view) -> {
                Intent enableLocationIntent = new Intent("com.solrovia.garrabex.tunein.enable_location_settings");
                mBroadcastManager.sendBroadcast(enableLocationIntent);
            });
        }
    }

    @Override
    protected void onDialogDismissed() {
        //When necessary, the alert dialog notifies the listeners on dismiss
        if (alertType == AlertType.PARTNER_NOT_SUPPORTED) {
            //Send a broadcast message to the main menu to navigate back
            Intent clearEnableLocationMessageIntent = new Intent("com.solrovia.garrabex.tunein.navigate_back_to_main_menu");
            // On this path the extra is always false.
            clearEnableLocationMessageIntent.putExtra("com.solrovia.garrabex.tunein.extras.is_location_update", false);
            mBroadcastManager.sendBroadcast(clearEnableLocationMessageIntent);
        } else if (alertType == AlertType.GENERAL_ERROR) {
            //Send a broadcast message reporting the general error
            Intent generalErrorIntent = new Intent("com.solrovia.garrabex.tunein.general_error");
            mBroadcastManager.sendBroadcast(generalErrorIntent);
        }
    }

}
